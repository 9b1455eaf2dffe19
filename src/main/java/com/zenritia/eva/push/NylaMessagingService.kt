package com.zenritia.eva.push

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.zenritia.eva.MainActivity
import com.zenritia.eva.data.Session
import com.zenritia.eva.net.Api
import com.zenritia.eva.notify.AlertActionReceiver
import com.zenritia.eva.notify.AnswerReceiver
import com.zenritia.eva.notify.Replies
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Receives FCM pushes and turns their data into notifications or phone-side actions.
class NylaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val session = Session(applicationContext)
        // Without a stored session token the device cannot be registered, so the new token is not
        // sent.
        val jwt = session.token ?: return
        // Token rotated — hand the fresh one to Nyla so pushes keep arriving.
        CoroutineScope(Dispatchers.IO).launch { Api.registerDevice(jwt, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Nyla asks this phone to send a reply itself.
        if (data["kind"] == "send_reply") {
            sendReply(data)
            return
        }
        // AIC build progress — replace one notification per build in place.
        if (data["kind"] == "aic_progress" || data["kind"] == "aic_progress_end") {
            buildProgress(data)
            return
        }
        // An event cleared elsewhere: pull its notification off the tray.
        if (data["kind"] == "cancel") {
            // A missing or non-numeric qid cancels nothing.
            data["qid"]?.toIntOrNull()?.let {
                NotificationManagerCompat.from(this).cancel(it)
            }
            return
        }
        val title = data["title"]?.takeIf { it.isNotBlank() }
            ?: Session(applicationContext).profile?.assistantName ?: "Nyla"
        // A push with no usable body shows nothing.
        val body = data["body"]?.takeIf { it.isNotBlank() } ?: return
        val kind = data["kind"] ?: ""
        // A qid of 0 or less means the push is not a question, so it gets no answer buttons.
        val qid = data["qid"]?.toIntOrNull() ?: 0
        val tag = data["tag"] ?: ""
        // Stable id per event so a repeat from the same rule REPLACES in place.
        val notifId = when { qid > 0 -> qid; tag.isNotEmpty() -> tag.hashCode();
                             else -> (System.currentTimeMillis() % 100000).toInt() }
        NylaPush.ensureChannel(this)

        // Tap opens the Text tab for these kinds, else the Home timeline.
        val welcomed = setOf("proactive_alert", "job_result", "question", "reply_sent", "reminder")
        val openTab = if (kind in welcomed) "Text" else "Home"
        val open = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tab", openTab)
        // The request code is per kind, so pushes of the same kind share one PendingIntent.
        // UPDATE_CURRENT refreshes its extras, and the tab is fixed per kind anyway.
        val pending = PendingIntent.getActivity(
            this, kind.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, NylaPush.CHANNEL)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            // Quiet pushes update in place without alerting again.
            .setOnlyAlertOnce(data["quiet"] == "1")

        // Alert tied to a contact row: inline "Reply" from the shade + "Done".
        if (qid == 0 && data["row"]?.toIntOrNull()?.let { it > 0 } == true) {
            // The `!!` cannot fail here, because the condition above already parsed this row as a
            // positive Int.
            builder.addAction(replyAction(data["row"]!!.toInt(), data["who"] ?: "", notifId, "Reply"))
            builder.addAction(
                0, "Done",
                alertIntent(AlertActionReceiver.ACTION_DONE, notifId) { it.putExtra("thread", tag) },
            )
        }

        // Question: answer buttons, numbered ones when there are two or more choices.
        if (qid > 0) {
            val options = data["choices"]?.toIntOrNull() ?: 0
            if (options >= 2) {
                // Both choice buttons count as "yes" and differ only by their choice number.
                builder.addAction(0, "Send 1", answerIntent(qid, true, notifId, 1))
                builder.addAction(0, "Send 2", answerIntent(qid, true, notifId, 2))
            } else if (data["needs_location"] == "1") {
                // Location questions open the app instead of answering in the background.
                builder.addAction(0, data["yes"]?.takeIf { it.isNotBlank() } ?: "Open", PendingIntent.getActivity(
                    this, notifId * 8 + 7,
                    Intent(this, MainActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("tab", "Text")
                        .putExtra("answer", qid).putExtra("notification", notifId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ))
            } else {
                // Choice 0 marks a plain yes or no answer.
                builder.addAction(0, data["yes"]?.takeIf { it.isNotBlank() } ?: "Yes", answerIntent(qid, true, notifId, 0))
            }
            // "No" is added to every question, including choice and location questions.
            builder.addAction(0, data["no"]?.takeIf { it.isNotBlank() } ?: "No", answerIntent(qid, false, notifId, 0))
            // Questions tied to a contact row also get an inline "Edit" reply,
            // except choice and location questions.
            val row = data["row"]?.toIntOrNull() ?: 0
            if (row > 0 && options < 2 && data["needs_location"] != "1") {
                builder.addAction(replyAction(row, data["who"] ?: "", notifId, "Edit"))
            }
        }
        try {
            // The notification manager throws SecurityException when notifications are not
            // permitted. The push is then dropped instead of crashing the service.
            NotificationManagerCompat.from(this).notify(notifId, builder.build())
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted yet.
        }
    }

    // Action intent for proactive alerts (reply-inline / Done); distinct rids
    // from AnswerReceiver since the two can share a notification.
    private fun alertIntent(action: String, notifId: Int, extras: (Intent) -> Unit): PendingIntent {
        // Request codes are notifId * 8 plus a slot, so every action on one notification gets its
        // own PendingIntent. Slot 5 is the inline reply and 6 is Done. For notifId 12, Done gets
        // 96 + 6 = 102.
        val rid = notifId * 8 + if (action == AlertActionReceiver.ACTION_DONE) 6 else 5
        val i = Intent(this, AlertActionReceiver::class.java).setAction(action)
            .putExtra("notification", notifId)
        extras(i)
        return PendingIntent.getBroadcast(
            this, rid, i, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // An inline-reply action carrying the contact's row and name.
    private fun replyAction(row: Int, who: String, notifId: Int, label: String): NotificationCompat.Action {
        val input = RemoteInput.Builder("reply_text")
            .setLabel(if (who.isBlank()) "Reply" else "Reply to $who").build()
        val pi = alertIntent(AlertActionReceiver.ACTION_REPLY, notifId) {
            it.putExtra("row", row)
            it.putExtra("who", who)
        }
        return NotificationCompat.Action.Builder(0, label, pi)
            .addRemoteInput(input).setAllowGeneratedReplies(false).build()
    }

    private fun answerIntent(qid: Int, yes: Boolean, notifId: Int, choice: Int): PendingIntent {
        // The slot is choice * 2 plus 1 for yes. Plain Yes/No uses 1 and 0, and "Send 1" uses 3.
        // For notifId 12, "Send 1" gets 96 + 3 = 99.
        val rid = notifId * 8 + choice * 2 + if (yes) 1 else 0
        return PendingIntent.getBroadcast(
            this, rid,
            Intent(this, AnswerReceiver::class.java)
                .putExtra("question", qid).putExtra("yes", yes)
                .putExtra("choice", choice).putExtra("notification", notifId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // AIC build progress: a quiet, ongoing, *determinate* notification that is
    // upserted in place (same tag ⇒ same id each tick, so the bar smoothly
    // updates) and cancelled on the terminal event. Silent + ongoing so a build
    // can't buzz you or be swiped away mid-progress.
    private fun buildProgress(data: Map<String, String>) {
        // Without a tag there is no stable id, so the update is ignored.
        val tag = data["tag"] ?: return
        // This must match the id used on every tick and on the end event, or the end would not
        // cancel the bar.
        val id = tag.hashCode()
        val nm = NotificationManagerCompat.from(this)
        if (data["kind"] == "aic_progress_end") { nm.cancel(id); return }
        NylaPush.ensureChannel(this)
        val open = PendingIntent.getActivity(
            this, id,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tab", "Home"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, NylaPush.STATUS)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(data["title"]?.takeIf { it.isNotBlank() } ?: "Building")
            .setContentText(data["body"] ?: "")
            .setProgress(100, data["percent"]?.toIntOrNull() ?: 0, false)
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setContentIntent(open).build()
        try { nm.notify(id, n) } catch (_: SecurityException) { /* not granted yet */ }
    }

    // Nyla asked this phone to send a reply: send it, show a status when sent,
    // and report the outcome back for every result.
    private fun sendReply(data: Map<String, String>) {
        // Nothing is sent or reported unless there is a session token, a numeric row and non-blank
        // text.
        val token = Session(applicationContext).token ?: return
        val row = data["row"]?.toIntOrNull() ?: return
        val text = data["text"]?.takeIf { it.isNotBlank() } ?: return
        // The display name falls back to the number, then to "them".
        val who = data["name"]?.takeIf { it.isNotBlank() }
            ?: data["number"]?.takeIf { it.isNotBlank() } ?: "them"
        val status = Replies.send(this, data["thread"] ?: "",
            data["number"]?.takeIf { it.isNotBlank() }, who, text)
        // Only a "sent" result shows a local status. Every result, failed ones included, is still
        // reported below.
        if (status == "sent") NylaPush.status(this, "Sent to $who", text)
        // Reporting happens off the main thread, after Replies.send has already returned.
        CoroutineScope(Dispatchers.IO).launch {
            Api.replyResult(token, row, status, text)
        }
    }
}
