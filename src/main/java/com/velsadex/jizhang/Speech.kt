/*
 * Wraps Android speech recognition for Mandarin dictation: start tears down any old recognizer,
 * builds a new one and listens, and each partial text is kept and passed to onPartial. The final
 * text, or the last partial when the final is blank, goes to onFinal, and errors reach onError as
 * short Chinese messages.
 */
package com.velsadex.jizhang

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

class Speech(val context: Context) {
    private var recognizer: SpeechRecognizer? = null
    /**
     * Callbacks default to doing nothing, so set them before start or results are lost.
     */
    var onPartial: (String) -> Unit = {}
    var onFinal: (String) -> Unit = {}
    var onError: (String) -> Unit = {}
    private var latest = ""
    private var running = false
    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    fun start() {
        // Only one recognizer lives at a time, and clearing latest keeps an old session's partial
        // out of the final fallback.
        stop(); latest = ""
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).also { sr ->
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onError(error: Int) { running = false; this@Speech.onError(
                    when (error) { SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络不太好"; SpeechRecognizer.ERROR_AUDIO -> "录音出错了"; SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> "没听清，再说一次"; SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "需要麦克风权限"; else -> "识别失败了" }) }
                override fun onResults(results: Bundle?) { running = false; (results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().ifBlank { latest }).takeIf { it.isNotBlank() }?.let(onFinal) }
                // Blank partials are skipped so latest keeps the last real text.
                override fun onPartialResults(partialResults: Bundle?) { partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().takeIf { it.isNotBlank() }?.also { latest = it; onPartial(it) } }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            }); sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN"); putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true); putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1) }) }
        running = true
    }
    /**
     * Each teardown call is wrapped so one failing doesn't skip the rest; recognizer is then null,
     * and with none present stop does nothing.
     */
    fun stop() { recognizer?.let { runCatching { it.stopListening() }; runCatching { it.cancel() }; runCatching { it.destroy() } }; recognizer = null }
    fun release() { stop() }
}
