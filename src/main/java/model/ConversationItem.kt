package model

/** One row of a conversation: type 0 is a left row, 1 a right row, anything else unknown. */
class ConversationItem(
    var id: Long,
    val type: Int,
    val content: String,
    val translation: String,
    var collected: Boolean = false,
    var showReplay: Boolean = true,
    var transientFlag: Int = 0
)
