/*
 * Proxies speech recognition. Each start request builds a SpeechRecognizer bound to another app's
 * recognizer, and its events flow back to the caller's callback through
 * CallbackRecognitionListener. Stop and cancel go to the latest inner recognizer, which is
 * replaced on every start and destroyed with the service.
 */
package com.zenritia.eva.assist

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * Forwards every recognition request to another installed recognizer
 * service, preferring Google's.
 */
class NylaRecognitionService : RecognitionService() {

    /**
     * Null until the first successful start; only one exists at a time.
     */
    private var inner: SpeechRecognizer? = null

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        val cb = listener ?: return
        val google = googleRecognizer(this)
        // With no other recognizer installed, the caller gets ERROR_CLIENT and nothing is created.
        if (google == null) {
            runCatching { cb.error(SpeechRecognizer.ERROR_CLIENT) }
            return
        }
        // The previous recognizer is destroyed first so it cannot keep running beside its
        // replacement.
        inner?.destroy()
        inner = SpeechRecognizer.createSpeechRecognizer(this, google).apply {
            setRecognitionListener(CallbackRecognitionListener(cb))
            startListening(recognizerIntent ?: Intent())
        }
    }

    override fun onStopListening(listener: Callback?) { inner?.stopListening() }
    override fun onCancel(listener: Callback?) { inner?.cancel() }
    override fun onDestroy() { inner?.destroy(); super.onDestroy() }

    companion object {
        /** A recognizer other than this app's own, preferring Google packages. */
        fun googleRecognizer(ctx: Context): ComponentName? {
            val pm = ctx.packageManager
            val found = pm.queryIntentServices(
                Intent("android.speech.RecognitionService"), 0
            ).map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }
                .filter { it.packageName != ctx.packageName }
            // The order is com.google.android.tts, then the Google search app, then any
            // com.google. package, then the first remaining match, or null.
            return found.firstOrNull { it.packageName == "com.google.android.tts" }
                ?: found.firstOrNull { it.packageName == "com.google.android.googlequicksearchbox" }
                ?: found.firstOrNull { it.packageName.startsWith("com.google.") }
                ?: found.firstOrNull()
        }
    }
}
