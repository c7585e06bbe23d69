/*
 * Keeps one instance per process that translates with a blocking GET to a server and speaks
 * through a TextToSpeech engine created on first use. speak() runs at once when the engine is
 * ready, or else stores its call in pending until the engine's init callback runs it. Each speak
 * numbers its utterance, so the progress listener reports only for the latest one; finished()
 * sends END and then clears the callback, so a later stop reports nothing more. stopSpeakOnFinish
 * releases the engine, and the next speak builds a new one.
 */
package com.cylerex.translate.face

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.cylerex.master.MoLContentProvider
import viewmodel.CodeSender
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Translates over HTTP with the translation server that the system property mol.translate.server
 * names, and speaks with Android's TextToSpeech.
 */
class TranslateService private constructor() {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: (() -> Any?)? = null
    private var onState: ((CodeSender.State) -> Unit)? = null
    private var utterance = 0

    /** Blocking; throws an IOException when the server can't be reached. */
    fun translate(text: String, from: String, to: String): String {
        val server = System.getProperty("mol.translate.server", "http://localhost:8765")
        // Only the text is URL-encoded; the language codes go into the query as given.
        val query = "from=$from&to=$to&q=" + URLEncoder.encode(text, "UTF-8")
        val connection = URL("$server/translate?$query").openConnection() as HttpURLConnection
        try {
            // A status of 400 or above makes inputStream throw an IOException, which callers
            // handle like an unreachable server.
            return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    /** Speaks the text in the language, reporting PLAYING and then END to [state]. */
    fun speak(text: String, language: String, state: (CodeSender.State) -> Unit) {
        // Stopping first sends END to the previous caller before the new callback replaces it.
        stopSpeak()
        onState = state
        // The counter is raised before use, so the third speak gets id 3, and the listener ignores
        // events for ids 1 and 2.
        val id = (++utterance).toString()
        val say = {
            tts?.language = Locale.forLanguageTag(language)
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        }
        if (ready) {
            say()
            return
        }
        pending = say
        if (tts == null) {
            tts = TextToSpeech(MoLContentProvider.appContext()) { status ->
                ready = status == TextToSpeech.SUCCESS
                // The stored call runs only on success; either way it is then cleared.
                if (ready) pending?.invoke()
                pending = null
            }
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    if (utteranceId == utterance.toString()) onState?.invoke(CodeSender.State.PLAYING)
                }
                override fun onDone(utteranceId: String?) {
                    if (utteranceId == utterance.toString()) finished()
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = onDone(utteranceId)
            })
        }
    }

    private fun finished() {
        onState?.invoke(CodeSender.State.END)
        onState = null
    }

    fun stopSpeak() {
        pending = null
        tts?.stop()
        finished()
    }

    /** Stops and releases the speech engine. */
    fun stopSpeakOnFinish() {
        stopSpeak()
        tts?.shutdown()
        tts = null
        ready = false
    }

    companion object {
        @JvmStatic
        val instance by lazy { TranslateService() }
    }
}
