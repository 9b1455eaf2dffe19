/*
 * Passes each SpeechRecognizer listener event on to a RecognitionService.Callback. Null bundles
 * and buffers become empty ones, and any exception thrown by the callback is swallowed.
 */
package com.zenritia.eva.assist

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService

/** Relays SpeechRecognizer callbacks straight through to the caller. */
internal class CallbackRecognitionListener(
    private val cb: RecognitionService.Callback,
) : RecognitionListener {
    /**
     * runCatching keeps a failing callback from throwing back into the inner recognizer that
     * invoked this listener.
     */
    override fun onReadyForSpeech(params: Bundle?) { runCatching { cb.readyForSpeech(params ?: Bundle()) } }
    override fun onBeginningOfSpeech() { runCatching { cb.beginningOfSpeech() } }
    override fun onRmsChanged(rmsdB: Float) { runCatching { cb.rmsChanged(rmsdB) } }
    override fun onBufferReceived(buffer: ByteArray?) {
        runCatching { cb.bufferReceived(buffer ?: ByteArray(0)) }
    }
    override fun onEndOfSpeech() { runCatching { cb.endOfSpeech() } }
    override fun onError(error: Int) { runCatching { cb.error(error) } }
    override fun onResults(results: Bundle?) {
        runCatching { cb.results(results ?: Bundle()) }
    }
    override fun onPartialResults(partialResults: Bundle?) {
        runCatching { cb.partialResults(partialResults ?: Bundle()) }
    }
    /**
     * Extra events are dropped, so the callback never receives them.
     */
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
