/*
 * Exercises the history screen under Robolectric, opened on a conversation of three rows saved
 * before each test. Each row is read through the view holder bound at its adapter position.
 * Playback shows as the voice icon becoming an AnimationDrawable, observed one main-looper task at
 * a time. Leaving the screen is judged by the IS_STAR_MARK extra of the result intent, and speech
 * on TranslateService.instance is stopped after every test.
 */
package com.cylerex.master.ui.history

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.master.R
import com.cylerex.master.row
import com.cylerex.master.saveConversation
import com.cylerex.master.setUpProvider
import com.cylerex.master.spokenText
import com.cylerex.master.startHistory
import com.cylerex.translate.face.TranslateService
import conversation.RightTextViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private lateinit var id: String

    @Before
    fun setUp() {
        setUpProvider()
        // Each triple is type, content and translation; the first test shows the type 1 row,
        // "merci", using the right-hand holder.
        id = saveConversation(Triple(0, "hello", "bonjour"), Triple(1, "merci", "thanks"), Triple(0, "yes", "oui"))
    }

    @After
    fun tearDown() {
        TranslateService.instance.stopSpeakOnFinish()
    }

    /**
     * A row counts as playing while its voice icon holds an AnimationDrawable; the !! throws if no
     * holder is bound at that position.
     */
    private fun HistoryActivity.playing(position: Int) = (getBinding().recyclerView
        .findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.voiceIcon).drawable is AnimationDrawable)

    @Test
    fun showsTheSavedRowsInOrderAndNothingForAnUnknownId() {
        val activity = startHistory(id).get()
        val shown = (0..2).map { activity.row(it) }
            .map { listOf(R.id.contentText, R.id.translationText).map { v -> it.findViewById<TextView>(v).text.toString() } }
        assertEquals(listOf(listOf("hello", "bonjour"), listOf("merci", "thanks"), listOf("yes", "oui")), shown)
        assertTrue(activity.getBinding().recyclerView.findViewHolderForAdapterPosition(1) is RightTextViewHolder)

        assertEquals(0, startHistory("unknown").get().getBinding().recyclerView.adapter!!.itemCount)
    }

    private fun HistoryActivity.replay(position: Int) = getBinding().recyclerView
        .findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.replayButton).performClick()

    /** Runs the main looper task by task; gives the rows seen animating meanwhile. */
    private fun HistoryActivity.animatedRows(): Set<Int> {
        val looper = shadowOf(Looper.getMainLooper())
        val seen = HashSet<Int>()
        // Sampling after every single task catches a row that animates only between tasks, which
        // idling the looper in one go would miss.
        while (!looper.isIdle) {
            looper.runOneTask()
            (0..2).filterTo(seen) { playing(it) }
        }
        return seen
    }

    @Test
    fun replaySpeaksTheTranslationAndAnimatesTheRowUntilSpeechEnds() {
        val activity = startHistory(id).get()
        activity.row(1)
        activity.replay(1)
        // Replay speaks the translation, not the content, and in English because row 1's
        // translation side is English.
        assertEquals("thanks", spokenText())
        assertEquals(Locale.ENGLISH, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage)
        assertEquals(setOf(1), activity.animatedRows())
        assertFalse(activity.playing(1))

        // Replaying row 2 straight after row 1 leaves only row 2 seen animating, so the newer
        // replay takes over before row 1 is observed playing.
        activity.replay(1)
        activity.replay(2)
        assertEquals(setOf(2), activity.animatedRows())

        activity.replay(2)
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A transient focus loss sent to the listener the activity gave AudioManager must stop the
        // speech engine.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
    }

    @Test
    fun upAndBackReturnWhetherAnyRowIsCollected() {
        val activity = startHistory(id).get()
        activity.row(0).findViewById<TextView>(R.id.collectButton).performClick()
        activity.getBinding().toolbar.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("IS_STAR_MARK", false))
        assertTrue(activity.isFinishing)

        // A second click on collect undoes it in storage, since a newly opened screen on the same
        // id reports no star.
        activity.row(0).findViewById<TextView>(R.id.collectButton).performClick()
        val again = startHistory(id).get()
        again.onBackPressed()
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(shadowOf(again).resultIntent.getBooleanExtra("IS_STAR_MARK", true))
    }
}
