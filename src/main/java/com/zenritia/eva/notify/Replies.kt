package com.zenritia.eva.notify

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Sends a reply from this phone through the texting app's own notification reply action. */
object Replies {
    /** "sent", or "failed" when no reply action is kept for the thread or it can't be fired. */
    fun send(context: Context, thread: String, number: String?, who: String, text: String): String {
        val action = MessageListener.replyAction(thread) ?: return "failed"
        val inputs = action.remoteInputs ?: return "failed"
        val fill = Intent()
        RemoteInput.addResultsToIntent(inputs, fill, Bundle().apply {
            inputs.forEach { putCharSequence(it.resultKey, text) }
        })
        return try {
            action.actionIntent?.send(context, 0, fill) ?: return "failed"
            "sent"
        } catch (e: PendingIntent.CanceledException) {
            "failed"
        }
    }
}
