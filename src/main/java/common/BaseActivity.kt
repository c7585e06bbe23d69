/*
 * Runs the conversation screen: a RecyclerView fed by ConversationAdapter over the activity's
 * ConversationViewModel, and two buttons that start speech recognition for the left or the right
 * side. listen() needs the record-audio permission, shows a countdown row and runs a countdown
 * coroutine alongside the recognizer; a result or error cancels the countdown, and a timeout
 * cancels recognition and shows the error row. A recognized phrase goes to ContentSender, which
 * translates, saves and speaks it. Speech state changes rebind the rows that played before and
 * now, and onPause stops both listening and speaking.
 */
package common

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.permission.hasPermission
import com.cylerex.master.R
import com.cylerex.translate.face.TranslateService
import conversation.ConversationAdapter
import conversation.ConversationViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The conversation screen: the list of one conversation and a speak button per side. Each side
 * listens in its own language and its words are translated into the other side's.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Fetched through ViewModelProvider, so the same model outlives configuration changes of the
     * activity.
     */
    private val model by lazy { ViewModelProvider(this).get(ConversationViewModel::class.java) }
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ConversationAdapter
    private var recognizer: SpeechRecognizer? = null
    private var countDownJob: Job? = null

    fun controller() = model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mol_activity_communication)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ConversationAdapter(model, "COMMUNICATION_LIST")
        recyclerView.adapter = adapter
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        model.getRecords().observe(this) { adapter.notifyDataChanged() }
        model.getPlayState().observe(this) {
            // The new state is stored before rebinding, so both rows read it; onReplay has already
            // moved the earlier position to lastPlayPosition.
            model.updatePlayState(it)
            adapter.notifyItemChanged(model.getLastPlayPosition())
            adapter.notifyItemChanged(model.getPlayPosition())
        }
        findViewById<View>(R.id.leftButton).setOnClickListener { listen(true) }
        findViewById<View>(R.id.rightButton).setOnClickListener { listen(false) }
        onReady()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        onReady()
    }

    /** Runs once the screen is set up, and again after each new intent. */
    open fun onReady() {}

    /** Lays the screen out again for a new window layout. */
    fun refreshLayout() {
        window.decorView.requestLayout()
    }

    override fun onPause() {
        super.onPause()
        stopListening()
        TranslateService.instance.stopSpeak()
    }

    private fun listen(left: Boolean) {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // Returns without listening; the button has to be pressed again once access is
            // granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            return
        }
        // Ends any earlier recognizer and countdown, so only one session runs at a time.
        stopListening()
        val language = if (left) model.sourceLanguage else model.targetLanguage
        // Publishing the locale makes defaultText() answer in the language being listened to.
        model.languageLiveData().value = Locale.forLanguageTag(language)
        adapter.startCountDown(left, MAX_SECONDS, recyclerView)
        // Counts down once a second: MAX_SECONDS of 10 shows 9, 8 and so on down to 0 over ten
        // seconds, then cancels recognition and shows the error row.
        countDownJob = lifecycleScope.launch {
            var seconds = MAX_SECONDS
            while (seconds > 0) {
                delay(1000)
                adapter.updateCountDown(--seconds, recyclerView)
            }
            recognizer?.cancel()
            adapter.recordError("", recyclerView)
        }
        // A new recognizer for each press, released again by stopListening.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(Listener(left))
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, language))
        }
    }

    private fun stopListening() {
        countDownJob?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    private inner class Listener(private val left: Boolean) : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // Cancelling first keeps the timeout from adding an error row after a result has come
            // in.
            countDownJob?.cancel()
            // Only the first candidate is used; a null or empty one means nothing was heard.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (text.isNullOrEmpty()) {
                adapter.recordError("", recyclerView)
            } else {
                // The send runs in the lifecycle scope, so it is cancelled with the activity while
                // the translation is still pending.
                lifecycleScope.launch { ContentSender.send(this@BaseActivity, text, left) }
            }
        }

        override fun onError(error: Int) {
            countDownJob?.cancel()
            adapter.recordError("", recyclerView)
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    companion object {
        /**
         * How many seconds a listening session lasts before it times out.
         */
        const val MAX_SECONDS = 10
    }
}
