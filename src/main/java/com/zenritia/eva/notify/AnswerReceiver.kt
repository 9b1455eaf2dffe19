package com.zenritia.eva.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.zenritia.eva.data.Session
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.push.NylaPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Handles a yes/no push action on a pending question and sends the answer
 *  with the stored session token. */
class AnswerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The notification is dismissed either way.
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra(EXTRA_NOTIFICATION, 0))
        // Without a token the answer is dropped after dismissing the notification; no status is
        // shown.
        val token = Session(context).token ?: return
        // Missing extras fall back to question 0, no, and choice 0, and are sent as such.
        val questionId = intent.getIntExtra(EXTRA_QUESTION, 0)
        val yes = intent.getBooleanExtra(EXTRA_YES, false)
        val choice = intent.getIntExtra(EXTRA_CHOICE, 0)
        // Keeps the receiver alive until the answer call returns; finish() below must always run.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = Api.answer(token, yes, questionId, choice)
                // A failed answer still gets a visible acknowledgement so the
                // button doesn't silently do nothing.
                if (res is ApiResult.Err)
                    // Any error is reported as the question having closed, whatever the actual
                    // cause in res.
                    NylaPush.status(context, "That question already closed", "Open the app to see what's waiting.")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_QUESTION = "question"
        const val EXTRA_YES = "yes"
        const val EXTRA_CHOICE = "choice"
        const val EXTRA_NOTIFICATION = "notification"
    }
}
