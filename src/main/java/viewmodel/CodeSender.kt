package viewmodel

interface CodeSender {
    /**
     * PLAYING when a row's speech starts; END when it finishes, fails or is stopped.
     */
    enum class State { PLAYING, END }

    /** The language tag that default texts are shown in. */
    fun defaultText(): String?
}
