/*
 * Reopens a saved conversation: setHistoryId must come first, then loadHistory sets its saved
 * languages and loadRecords replaces the rows with those in the store and publishes them again.
 */
package com.cylerex.master.ui.history

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import conversation.ConversationViewModel

/** A saved conversation, chosen by its history id. */
class HistoryViewModel : ConversationViewModel() {
    private val darkMode = MutableLiveData<Boolean>()

    fun getDarkMode() = darkMode

    fun setHistoryId(id: String) {
        conversationId = id
    }

    fun loadHistory() {
        // An id with no saved history leaves the current languages as they are.
        store.languages(conversationId)?.let { (source, target) ->
            sourceLanguage = source
            targetLanguage = target
        }
    }

    fun loadRecords() {
        records.clear()
        records.addAll(store.records(conversationId))
        // Setting the same list again still notifies observers, so the list redraws.
        getRecords().value = records
    }

    fun release() {
        store.close()
    }

    companion object {
        @JvmStatic
        fun getFactory(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
    }
}
