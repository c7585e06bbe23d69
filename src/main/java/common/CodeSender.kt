package common

import conversation.ConversationViewModel

/** Sets the language of each side of the conversation. */
object CodeSender {
    /**
     * Only the field changes. It is used by the next listen, translation and save.
     */
    fun sendSourceCode(controller: ConversationViewModel, code: String) {
        controller.sourceLanguage = code
    }

    fun sendTargetCode(controller: ConversationViewModel, code: String) {
        controller.targetLanguage = code
    }
}
