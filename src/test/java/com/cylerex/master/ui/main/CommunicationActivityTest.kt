/*
 * Drives the live conversation screen under Robolectric against a translation server started
 * before each test, with microphone permission granted. Each screen starts from an intent with
 * source and target codes and optional content. Speech is faked by pressing a side's button and
 * feeding the latest ShadowSpeechRecognizer a result or an error. Translations arrive
 * asynchronously, so tests poll the controller's records with waitFor and idle the main looper
 * before reading rows. Virtual time from idleFor drives the listening countdown and its timeout.
 */
package com.cylerex.master.ui.main

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.widget.TextView
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.cylerex.master.R
import com.cylerex.master.setUpProvider
import com.cylerex.master.spokenText
import com.cylerex.master.startTranslationServer
import com.cylerex.master.waitFor
import com.cylerex.translate.face.TranslateService
import kotlinx.coroutines.flow.MutableSharedFlow
import model.HistoryStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommunicationActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        setUpProvider()
        startTranslationServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        TranslateService.instance.stopSpeakOnFinish()
    }

    /**
     * A null content opens a screen with nothing to translate, as the speaking tests need.
     */
    private fun intent(content: String?, source: String = "en", target: String = "fr") =
        Intent(RuntimeEnvironment.getApplication(), CommunicationActivity::class.java)
            .putExtra("_key_input_source_code", source).putExtra("_key_input_target_code", target)
            .putExtra("_key_input_source_content", content)

    private fun trailingRowText(activity: CommunicationActivity): String {
        // Idling first lets posted adapter updates lay out the trailing row; the !! fails if it is
        // still unbound.
        looper.idle()
        val holder = activity.recyclerView.findViewHolderForAdapterPosition(activity.adapter.itemCount - 1)!!
        return holder.itemView.findViewById<TextView>(R.id.contentText).text.toString()
    }

    private fun say(activity: CommunicationActivity, left: Boolean, words: String?) {
        // The left button speaks the source language and the right the target: in the turn test,
        // left "hello" becomes "bonjour" and right "merci" becomes "thanks".
        activity.findViewById<TextView>(if (left) R.id.leftButton else R.id.rightButton).performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // A null phrase stands for nothing recognised and fires ERROR_NO_MATCH instead of results.
        if (words == null) return recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        })
    }

    @Test
    fun startTranslatesSavesAndSpeaksContentAndAgainOnNewIntent() {
        val controller = Robolectric.buildActivity(CommunicationActivity::class.java, intent("hello friend")).setup()
        val activity = controller.get()
        val rows = activity.controller().records
        // The row appears only after the server answers, so the test polls rather than idling
        // once.
        waitFor { rows.size == 1 }
        assertEquals(listOf(0, "hello friend", "bonjour ami"), rows[0].run { listOf(type, content, translation) })
        assertEquals("bonjour ami", spokenText())
        assertEquals(1, HistoryStore(activity).records(activity.controller().conversationId).size)

        // The new intent reaches the same activity and records list, so the German result lands as
        // a second row.
        controller.newIntent(intent("thanks", target = "de"))
        waitFor { rows.size == 2 }
        assertEquals("danke", rows[1].translation)
        looper.idle()
        val shown = activity.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("danke", shown.findViewById<TextView>(R.id.translationText).text.toString())
    }

    @Test
    fun unsupportedCodeKeepsTheSidesLanguageAndEmptyContentAddsNoRow() {
        // "xx" is not supported, so the source stays "en" while the supported target "de" is
        // taken; empty content adds no row.
        val activity = Robolectric.buildActivity(CommunicationActivity::class.java, intent("", "xx", "de")).setup().get()
        looper.idle()
        assertEquals(listOf("en", "de"), activity.controller().run { listOf(sourceLanguage, targetLanguage) })
        assertEquals(0, activity.adapter.itemCount)
    }

    @Test
    fun eachSideSpeaksInTurnWithACountdown() {
        val activity = Robolectric.buildActivity(CommunicationActivity::class.java, intent(null)).setup().get()
        activity.findViewById<TextView>(R.id.leftButton).performClick()
        // Two one-second steps of virtual time take the countdown from 10 to 8.
        repeat(2) { looper.idleFor(Duration.ofSeconds(1)) }
        assertEquals("Listening...", trailingRowText(activity))
        val row = activity.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("( 8s )", row.findViewById<TextView>(R.id.countDownText).text.toString())
        assertEquals("en", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent
            .getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))

        say(activity, true, "hello")
        val rows = activity.controller().records
        // Waiting for the first turn's record keeps the left row first when the right side speaks.
        waitFor { rows.size == 1 }
        say(activity, false, "merci")
        waitFor { rows.size == 2 }
        assertEquals(listOf(0 to "bonjour", 1 to "thanks"), rows.map { it.type to it.translation })
    }

    @Test
    fun recognizerErrorTimeoutAndUnreachableServerShowTheErrorRow() {
        val activity = Robolectric.buildActivity(CommunicationActivity::class.java, intent(null)).setup().get()
        val error = "Translation failed, please try again"
        say(activity, true, null)
        assertEquals(error, trailingRowText(activity))

        activity.findViewById<TextView>(R.id.rightButton).performClick()
        // Ten seconds without a result time the right side out; its error appears in French, that
        // side's language, while the earlier no-match error was in the left side's English.
        repeat(10) { looper.idleFor(Duration.ofSeconds(1)) }
        assertEquals("La traduction a échoué, veuillez réessayer", trailingRowText(activity))

        // Points the translation server property at port 1 on localhost, an address the test
        // treats as unreachable; the failed request shows the error row and keeps no record.
        System.setProperty("mol.translate.server", "http://localhost:1")
        say(activity, true, "hello")
        waitFor { trailingRowText(activity) == error }
        assertEquals(0, activity.controller().records.size)
    }

    @Test
    fun key308RestartsAtOnceAndKey307OnTheNextLayoutChange() {
        // With replay 1 the flow keeps the last layout it was given; it starts empty, so the 307
        // screen gets no layout change until the test emits one.
        val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1)
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: android.app.Activity) = layouts
            }
        })
        for (key in listOf(307, 308)) {
            val activity = Robolectric.buildActivity(CommunicationActivity::class.java, intent(null)).setup().get()
            activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
            // Key 307 waits for a layout change before finishing, while 308 finishes at once.
            if (key == 307) {
                assertTrue(!activity.isFinishing)
                layouts.tryEmit(WindowLayoutInfo(emptyList()))
                looper.idle()
            }
            assertTrue(activity.isFinishing)
            // In both cases the screen's own intent is started again once 300 ms of virtual time
            // pass.
            looper.idleFor(Duration.ofMillis(300))
            assertEquals(activity.intent, shadowOf(activity).nextStartedActivity)
        }
        WindowInfoTracker.reset()
    }
}
