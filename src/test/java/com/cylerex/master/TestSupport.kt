package com.cylerex.master

import android.content.Intent
import android.os.Looper
import android.view.View
import com.cylerex.master.ui.history.HistoryActivity
import conversation.ConversationViewModel
import model.ConversationItem
import org.robolectric.android.controller.ActivityController
import android.speech.tts.TextToSpeech
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Does the host's part: creates the manifest's provider. */
fun setUpProvider() {
    // Creating the provider runs its onCreate, which sets the app context the store and speech
    // service need.
    Robolectric.setupContentProvider(MoLContentProvider::class.java, "com.cylerex.master.mol")
}

/** Starts the translation stand-in (stubs/) once on this machine and points the app's setting at it. */
fun startTranslationServer() {
    // Reading serverPort starts the server only on the first call; later calls reuse its port.
    System.setProperty("mol.translate.server", "http://localhost:$serverPort")
}

private val serverPort: Int by lazy {
    // Port 0 lets the server choose a free port, which it prints as its first line of output.
    val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TranslateServer.java", "0").start()
    // The server process is destroyed when the JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    process.inputStream.bufferedReader().readLine().trim().toInt()
}

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    // Gives up with an IllegalStateException after ten seconds.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // Idling runs posted main-thread work, such as LiveData postValue, between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Lets the speech engine finish starting, as the device would, and gives the text it spoke last. */
fun spokenText(): String? {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
    // Robolectric does not call the init listener by itself; reporting success lets the waiting
    // speech run.
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    return shadowOf(tts).lastSpokenText
}

/** Saves a conversation (en to fr) with rows of (type, content, translation) through the app's own store. */
fun saveConversation(vararg rows: Triple<Int, String, String>): String {
    val model = ConversationViewModel()
    // Each save stores the row and rewrites the history with the model's default languages, en and
    // fr.
    rows.forEach { (type, content, translation) -> model.save(ConversationItem(0, type, content, translation)) }
    return model.conversationId
}

fun startHistory(id: String): ActivityController<HistoryActivity> =
    Robolectric.buildActivity(HistoryActivity::class.java, Intent().putExtra("HISTORY_ID", id)).setup()

/** The row at the position, once laid out. */
fun HistoryActivity.row(position: Int): View {
    // Runs pending layout first. The !! throws if the row is not laid out.
    shadowOf(Looper.getMainLooper()).idle()
    return getBinding().recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
}
