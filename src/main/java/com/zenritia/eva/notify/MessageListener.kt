package com.zenritia.eva.notify

import android.app.Notification
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenritia.eva.data.Session
import com.zenritia.eva.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sees new texts and chats as they arrive: forwards the newest message of each to the server and
 * keeps the app's reply action so that Replies can answer from this phone.
 */
class MessageListener : NotificationListenerService() {

    override fun onListenerConnected() {
        instance = this
    }

    override fun onListenerDisconnected() {
        instance = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val n = sbn.notification
        if (sbn.packageName == packageName || n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val token = Session(this).token ?: return
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val last = style?.messages?.lastOrNull()
        val extras = n.extras
        val body = (last?.text ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        val name = (last?.person?.name ?: extras.getCharSequence(Notification.EXTRA_TITLE))?.toString().orEmpty()
        val number = last?.person?.uri?.takeIf { it.startsWith("tel:") }?.removePrefix("tel:")
            ?: name.takeIf { Contacts.looksLikePhone(it) }
        val dataUri: Uri? = last?.dataUri
        val mime = last?.dataMimeType
        val smsApp = sbn.packageName == Telephony.Sms.getDefaultSmsPackage(this)
        // Only texts and chats: a messaging style or category, or the default SMS app.
        if (style == null && n.category != Notification.CATEGORY_MESSAGE && !smsApp) return
        if (body.isBlank() && dataUri == null && !smsApp) return

        val thread = sbn.key
        n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }?.let { replies[thread] = it }
        seen += sbn.key

        CoroutineScope(Dispatchers.IO).launch {
            var image = ""
            var audio = ""
            var audioType = ""
            when {
                mime?.startsWith("audio/") == true ->
                    Photos.voiceNote(this@MessageListener, dataUri, mime, number, sbn.postTime)?.let { (file, type, _) ->
                        audio = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                        audioType = type
                    }
                mime?.startsWith("image/") == true && dataUri != null ->
                    Photos.jpeg(this@MessageListener, dataUri)?.let { image = Base64.encodeToString(it, Base64.NO_WRAP) }
                smsApp && body.isBlank() ->
                    Photos.fromMms(this@MessageListener, number, sbn.postTime)?.let { (file, _) ->
                        image = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                    }
            }
            val app = if (smsApp) "SMS" else packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
            Api.sendSms(
                token, sender = number ?: name, body = body, name = name, app = app, thread = thread,
                image = image, convo = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString().orEmpty(),
                audio = audio, audioType = audioType,
            )
        }
    }

    /** Clears the texting notifications it has seen. */
    fun clearTexting() {
        seen.forEach { cancelNotification(it) }
        seen.clear()
    }

    companion object {
        private var instance: MessageListener? = null
        private val replies = mutableMapOf<String, Notification.Action>()
        private val seen = mutableSetOf<String>()

        fun getInstance(): MessageListener? = instance

        fun enabled(context: Context): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

        /** The reply action kept for [thread]. */
        internal fun replyAction(thread: String): Notification.Action? = replies[thread]
    }
}
