package common

import com.cylerex.translate.face.TranslateService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ConversationItem
import java.io.IOException

object ContentSender {
    /**
     * Translates what a side said into the other side's language, appends it as that side's row,
     * saves and speaks it; an unreachable server shows the error row.
     */
    suspend fun send(activity: BaseActivity, content: String, left: Boolean = true) {
        val model = activity.controller()
        // A left row goes from the source language to the target; a right row goes the other way.
        val from = if (left) model.sourceLanguage else model.targetLanguage
        val to = if (left) model.targetLanguage else model.sourceLanguage
        val translation = try {
            // The blocking HTTP call runs on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) { TranslateService.instance.translate(content, from, to) }
        } catch (e: IOException) {
            // Only IOException is caught here; other failures propagate to the caller.
            activity.adapter.recordError("", activity.recyclerView)
            return
        }
        // Saving gives the row its id before it is shown. Type 0 marks a left row and 1 a right
        // one.
        val item = model.save(ConversationItem(0, if (left) 0 else 1, content, translation))
        activity.adapter.appendItem(item, activity.recyclerView)
        // The new row is spoken straight away, at its index in records.
        model.onReplay(item, model.records.indexOf(item))
    }
}
