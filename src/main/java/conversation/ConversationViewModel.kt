package conversation

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylerex.master.MoLContentProvider
import com.cylerex.translate.face.TranslateService
import model.ConversationItem
import model.HistoryStore
import viewmodel.CodeSender
import java.util.Locale
import java.util.UUID

/** One conversation, saved as a history: its languages, its rows and what the rows show. */
open class ConversationViewModel : ViewModel(), CodeSender {
    /** The state that rows read, with [state] for the row at the play position. */
    class PlayState(private val state: CodeSender.State) {
        fun state() = state
    }

    /**
     * Each model gets a fresh id, so each new conversation is saved as its own history.
     */
    var conversationId: String = UUID.randomUUID().toString()
    var sourceLanguage = "en"
    var targetLanguage = "fr"
    val records = ArrayList<ConversationItem>()
    /**
     * The LiveData holds the same list object as records. Setting it again tells observers the
     * list changed.
     */
    private val recordsLiveData = MutableLiveData(records)
    /**
     * Expanded rows are tracked by id, not by position.
     */
    private val expanded = HashSet<Long>()
    private val playState = MutableLiveData<CodeSender.State>()
    private val rowState = MutableLiveData<PlayState>()
    private val countDown = MutableLiveData<String>()
    private val language = MutableLiveData<Locale>()
    /**
     * -1 means no row has played yet.
     */
    private var playPosition = -1
    private var lastPlayPosition = -1
    /**
     * Opened on first use from the application context, so the store holds no activity.
     */
    protected val store by lazy { HistoryStore(MoLContentProvider.appContext()) }

    /**
     * The language last heard while listening, or the source language if none.
     */
    override fun defaultText(): String? = language.value?.toLanguageTag() ?: sourceLanguage

    fun getRecords() = recordsLiveData
    fun getPlayState() = playState
    fun getPlayPosition() = playPosition
    fun getLastPlayPosition() = lastPlayPosition
    fun stateLiveData() = rowState
    fun countDownLiveData() = countDown
    fun languageLiveData() = language
    fun currentIndex() = playPosition

    fun updatePlayState(state: CodeSender.State) {
        rowState.value = PlayState(state)
    }

    /** Saves a new row of this conversation and gives it its id; the list shows it once appended. */
    fun save(item: ConversationItem): ConversationItem {
        // Every saved row also rewrites the history with the current pair of languages.
        store.saveHistory(conversationId, sourceLanguage, targetLanguage)
        store.addRecord(conversationId, item)
        return item
    }

    fun isStarMarked() = records.any { it.collected }

    fun shouldShowDetail(item: ConversationItem) = item.id in expanded

    fun setExpanded(item: ConversationItem, expand: Boolean) {
        if (expand) expanded.add(item.id) else expanded.remove(item.id)
    }

    fun onCollect(item: ConversationItem) {
        // The flag flips in memory first, and then the store receives the new value.
        item.collected = !item.collected
        store.setCollected(item.id, item.collected)
    }

    fun onShare(item: ConversationItem) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, item.content + "\n" + item.translation)
        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed.
        MoLContentProvider.appContext().startActivity(
            Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Removes the row from the store and the list, then sets the list again so observers redraw.
     */
    fun onDelete(item: ConversationItem) {
        store.deleteRecord(item.id)
        records.remove(item)
        recordsLiveData.value = records
    }

    /** Speaks the row's translation in its language: the target for a left row, the source for a right one. */
    fun onReplay(item: ConversationItem, position: Int) {
        // The previous position is kept so both rows can be redrawn when the state changes.
        lastPlayPosition = playPosition
        playPosition = position
        val language = if (item.type == 1) sourceLanguage else targetLanguage
        // Uses postValue because the speech engine's progress callbacks do not arrive on the main
        // thread.
        TranslateService.instance.speak(item.translation, language) { playState.postValue(it) }
    }

    /** Stops speech; the speech service reports END for the row that was playing. */
    fun pausePlay() {
        TranslateService.instance.stopSpeak()
    }
}
