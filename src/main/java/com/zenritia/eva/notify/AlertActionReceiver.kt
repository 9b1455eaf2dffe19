/*
 * Runs the buttons and inline replies of an alert notification away from the main thread.
 * onReceive cancels the notification first. If a session token is stored, it calls goAsync and
 * runs the chosen action on an IO coroutine, which finishes the pending result in a finally block.
 * The done and seen actions act only on thread ids that begin with "msg:". The two reply actions
 * read the typed text from RemoteInput and report a failure through NylaPush.status.
 */
package com.zenritia.eva.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.zenritia.eva.data.Session
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.push.NylaPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Handles the actions on a Nyla device alert:
 *   - SEEN: marks a message thread as seen;
 *   - ALERT_DONE: closes a message thread;
 *   - ALERT_REPLY: sends the typed text as a reply to the alert's row;
 *   - SEND_DIRECT: sends the typed text straight to the thread (Replies.send),
 *     then logs the send server-side and marks the thread seen. */
class AlertActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The notification is dismissed for every action.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION, 0)
        NotificationManagerCompat.from(context).cancel(notificationId)
        // Without a token nothing is sent, but the notification has already been cancelled.
        val token = Session(context).token ?: return
        // goAsync keeps the broadcast alive past onReceive. The matching finish must run on every
        // path, including the early return@launch exits.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An action that matches no branch does nothing beyond cancelling the notification
                // and finishing the pending result.
                when (intent.action) {
                    ACTION_DONE -> {
                        // A missing thread becomes "", which fails the "msg:" check, so no call is
                        // made.
                        val thread = intent.getStringExtra(EXTRA_THREAD).orEmpty()
                        when {
                            // Only message threads are closed server-side.
                            thread.startsWith("msg:") -> Api.closeThread(token, thread)
                        }
                    }
                    ACTION_SEEN -> {
                        val thread = intent.getStringExtra(EXTRA_THREAD).orEmpty()
                        when {
                            thread.startsWith("msg:") -> Api.seen(token, thread)
                        }
                    }
                    ACTION_REPLY -> {
                        val input = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(KEY_TEXT)?.toString()?.trim().orEmpty()
                        val rowId = intent.getIntExtra(EXTRA_ROW, 0)
                        // A row of 0 means the extra was absent. Blank text and a missing row are
                        // both dropped silently, with no status shown.
                        if (input.isEmpty() || rowId == 0) return@launch

                        // For example, a blank or absent who gives "Couldn't send that to them".
                        val who = intent.getStringExtra(EXTRA_WHO)?.takeIf { it.isNotBlank() } ?: "them"
                        when (val res = Api.alertReply(token, rowId, input)) {
                            is ApiResult.Ok -> Unit
                            is ApiResult.Err ->
                                NylaPush.status(context, "Couldn't send that to $who", res.message)
                        }
                    }
                    ACTION_SEND_DIRECT -> {
                        val input = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(KEY_TEXT)?.toString()?.trim().orEmpty()
                        // Here EXTRA_THREAD holds the bare thread id, which is why the seen call
                        // below adds the "msg:" prefix itself.
                        val threadId = intent.getStringExtra(EXTRA_THREAD).orEmpty()
                        if (input.isEmpty() || threadId.isEmpty()) return@launch

                        val who = intent.getStringExtra(EXTRA_WHO)?.takeIf { it.isNotBlank() } ?: "them"
                        // A blank number becomes null, and the server log then records who as the
                        // sender.
                        val number = intent.getStringExtra(EXTRA_NUMBER)?.takeIf { it.isNotBlank() }
                        // Only the exact result "sent" counts as success. Any other value shows
                        // the fallback status, and nothing is logged.
                        if (Replies.send(context, threadId, number, who, input) == "sent") {
                            NylaPush.status(context, "Sent to $who", input)
                            // Logs the already-sent message server-side.
                            Api.sendSms(
                                token, sender = number ?: who, body = input, name = who,
                                app = "SMS", thread = threadId, outgoing = true,
                            )
                            // The thread has been answered, so mark it seen.
                            Api.seen(token, "msg:$threadId")
                        } else {
                            NylaPush.status(
                                context, "Couldn't send that to $who",
                                "Open the conversation in Nyla's Messages."
                            )
                        }
                    }
                }
            } finally {
                // Runs even after return@launch or an exception from the network calls.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_SEEN = "com.zenritia.eva.SEEN"
        const val ACTION_DONE = "com.zenritia.eva.ALERT_DONE"
        const val ACTION_REPLY = "com.zenritia.eva.ALERT_REPLY"
        const val ACTION_SEND_DIRECT = "com.zenritia.eva.SEND_DIRECT"
        const val EXTRA_THREAD = "thread"
        const val EXTRA_ROW = "row"
        const val EXTRA_WHO = "who"
        const val EXTRA_NUMBER = "number"
        const val EXTRA_NOTIFICATION = "notification"
        /**
         * RemoteInput result key read by both the reply and the direct-send branches.
         */
        const val KEY_TEXT = "reply_text"
    }
}
