package com.zenritia.eva

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.zenritia.eva.location.LocationWorker
import com.zenritia.eva.push.NylaMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone-side jobs: pushes and their actions, the location worker, the answer intent. */
@RunWith(AndroidJUnit4::class)
class PhoneJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var token: String

    @Before fun host() {
        Host.startProviders()
        token = signedIn()
    }

    /**
     * Each push gets a new service. Push data values are always strings.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(NylaMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf(*data)))

    @Test fun questionPushAnsweredFromTheNotification() {
        // Marks question 12 as open on the server, so the first answer is accepted.
        Host.server.account(token).questions += 12
        push("kind" to "question", "body" to "Book the 7pm table?", "qid" to "12")
        // The question id is the notification id.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(12)
        assertEquals(listOf("Yes", "No"), n.actions.map { it.title.toString() })
        n.actions[0].actionIntent.send()
        // Matched as written: yes first, then the id.
        assertTrue(request("POST /me/answer").contains("\"yes\":true,\"id\":12"))
        // A second answer to the closed question shows the status note.
        n.actions[1].actionIntent.send()
        // The prefix includes the start of the body, so this waits for the No answer, not the
        // earlier Yes.
        request("POST /me/answer {\"yes\":false")
        val status = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString("android.title") == "That question already closed" } }
        val end = System.currentTimeMillis() + 5_000
        // The status note is posted from the main looper, so the looper runs between looks.
        while (!status() && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(status())
    }

    @Test fun sendReplyPushRepliesThroughTheTextingApp() {
        val reply = texted("Lee", "Running late?")
        // texted() made exactly one conversation.
        val thread = Host.server.account(token).conversations.values.single()
        push("kind" to "send_reply", "row" to thread.getInt("row").toString(), "text" to "Ten minutes",
            "thread" to thread.getString("thread"), "name" to "Lee")
        // The text the texting app's own reply action received.
        assertEquals("Ten minutes", reply())
        assertTrue(request("POST /me/reply-result").contains("\"how\":\"sent\""))
    }

    @Test fun newPushTokenIsRegistered() {
        Robolectric.buildService(NylaMessagingService::class.java).create().get().onNewToken("push-1")
        assertTrue(request("POST /me/device").contains("push-1"))
    }

    @Test fun locationWorkerSharesWhereThePhoneIs() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        locatedAt(37.77, -122.42)
        // The fresh fix arrives on the main thread, so the worker runs beside it.
        val worker = TestListenableWorkerBuilder<LocationWorker>(app).build()
        // runBlocking runs on its own thread. The loop below keeps the main looper running so the
        // location reaches the worker.
        val result = java.util.concurrent.Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { runBlocking { worker.doWork() } }
        while (!result.isDone) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(ListenableWorker.Result.success(), result.get())
        assertTrue(request("POST /me/location").contains("\"lat\":37.77"))
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun alertPushRepliesInlineAndIsDone() {
        push("kind" to "proactive_alert", "body" to "Sam asked about dinner", "row" to "9", "who" to "Sam", "tag" to "msg:k9")
        // A notification with a tag uses the tag's hashCode as its id.
        val n = notifications.getNotification("msg:k9".hashCode())
        assertEquals(listOf("Reply", "Done"), n.actions.map { it.title.toString() })
        val fill = Intent()
        // "reply_text" is the Reply action's RemoteInput key. The fill-in intent is merged into
        // the action's intent on send.
        android.app.RemoteInput.addResultsToIntent(n.actions[0].remoteInputs, fill, bundleOf("reply_text" to "Tell him 7"))
        n.actions[0].actionIntent.send(app, 0, fill)
        assertTrue(request("POST /me/alert-reply").contains("\"row\":9,\"text\":\"Tell him 7\""))
        n.actions[1].actionIntent.send()
        assertTrue(request("POST /me/conversations/close").contains("msg:k9"))
        app.sendBroadcast(Intent(app, com.zenritia.eva.notify.AlertActionReceiver::class.java)
            .setAction(com.zenritia.eva.notify.AlertActionReceiver.ACTION_SEEN).putExtra("thread", "msg:k9"))
        assertTrue(request("POST /me/seen").contains("msg:k9"))
    }

    @Test fun pushesRouteToTheirTabAndEachActionHasItsOwnRequestCode() {
        val actions = { id: Int -> notifications.getNotification(id).actions.map { it.title.toString() to shadowOf(it.actionIntent) } }
        // A choice question: numbered answers and No, no inline Edit; slots of 12 * 8.
        push("kind" to "question", "body" to "Which table?", "qid" to "12", "choices" to "2", "row" to "4")
        // Each question gets eight request codes starting at qid * 8. For 12 that is 96 to 103: No
        // at 96, Send 1 at 99, Send 2 at 101. Distinct codes give every button its own
        // PendingIntent with its own extras.
        assertEquals(listOf("Send 1" to 99, "Send 2" to 101, "No" to 96), actions(12).map { it.first to it.second.requestCode })
        // Choice numbers start at 1 and No carries 0; -1 would mean the extra is missing.
        assertEquals(listOf(1, 2, 0), actions(12).map { it.second.savedIntent.getIntExtra("choice", -1) })
        assertEquals("Text", shadowOf(notifications.getNotification(12).contentIntent).savedIntent.getStringExtra("tab"))
        // A plain question on a contact row adds Edit, the inline reply's slot.
        push("kind" to "question", "body" to "Send this?", "qid" to "13", "row" to "4", "who" to "Sam")
        // For 13 the codes start at 104: No 104, Yes 105, Edit 109, none overlapping question
        // 12's.
        assertEquals(listOf("Yes" to 105, "No" to 104, "Edit" to 109), actions(13).map { it.first to it.second.requestCode })
        // Other kinds open Home; a push without a body shows nothing.
        push("kind" to "weather", "body" to "Rain at 5", "tag" to "w")
        assertEquals("Home", shadowOf(notifications.getNotification("w".hashCode()).contentIntent).savedIntent.getStringExtra("tab"))
        push("kind" to "alert", "qid" to "15")
        // Given a qid but no body, nothing is posted under that id.
        assertEquals(null, notifications.getNotification(15))
    }

    @Test fun buildProgressAndCancelPushes() {
        push("kind" to "aic_progress", "tag" to "b1", "title" to "Landing page", "percent" to "40")
        // An ongoing notification cannot be swiped away while the build runs.
        assertTrue(notifications.getNotification("b1".hashCode()).flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        push("kind" to "aic_progress_end", "tag" to "b1")
        // The end push removes it by the same tag.
        assertEquals(null, notifications.getNotification("b1".hashCode()))
        push("kind" to "alert", "body" to "Parcel's here", "qid" to "31")
        push("kind" to "cancel", "qid" to "31")
        // Cancel finds the alert by its qid.
        assertEquals(null, notifications.getNotification(31))
    }

    /** The phone's call log, as the system provider would answer. */
    class CallLogProvider : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            android.database.MatrixCursor(p).apply {
                // The one call is dated 2000. A query whose first argument is 2000 or more gets no
                // rows, and a missing argument counts as 0.
                if ((a?.firstOrNull()?.toLong() ?: 0L) < 2_000L) addRow(arrayOf<Any>("+14155550199", "Sam", 3, 2_000L, 0L))
            }
        override fun getType(uri: android.net.Uri) = null
        override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) = null
        override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test fun callLogSyncSendsOnlyNewRows() {
        // Registered under the call log's authority, so the app's queries land here.
        Robolectric.setupContentProvider(CallLogProvider::class.java, android.provider.CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        com.zenritia.eva.notify.CallLogSync.sync(app)
        assertTrue(request("POST /me/calls").contains("+14155550199"))
        val synced = app.getSharedPreferences("calls", 0)
        val end = System.currentTimeMillis() + 5_000
        // The mark is written off the test thread, so the second sync must start only after it
        // reads 2000.
        while (synced.getLong("callsSynced", 0L) != 2_000L && System.currentTimeMillis() < end) Thread.sleep(20)
        Host.server.requests.clear()
        com.zenritia.eva.notify.CallLogSync.sync(app)
        // The absence of a request cannot be awaited, so a fixed pause gives one time to appear.
        Thread.sleep(300)
        assertTrue(Host.server.requests.none { it.startsWith("POST /me/calls") })
    }

    @Test fun sendDirectRepliesThenLogsAndMarksSeen() {
        val reply = texted("Max", "You up?")
        val thread = Host.server.account(token).conversations.values.single().getString("thread")
        val intent = Intent(app, com.zenritia.eva.notify.AlertActionReceiver::class.java)
            .setAction(com.zenritia.eva.notify.AlertActionReceiver.ACTION_SEND_DIRECT)
            .putExtra("thread", thread).putExtra("who", "Max")
        // The intent is filled the way the system fills an inline reply, under the key the app
        // reads.
        android.app.RemoteInput.addResultsToIntent(
            arrayOf(android.app.RemoteInput.Builder("reply_text").build()), intent, bundleOf("reply_text" to "Yes"))
        app.sendBroadcast(intent)
        // The receiver runs on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The seen request names the thread with a msg: prefix.
        assertTrue(request("POST /me/seen").contains("msg:$thread"))
        assertTrue(request("POST /me/sms").contains("\"outgoing\":true"))
        assertEquals("Yes", reply())
    }

    @Test fun listenerForwardsAVoiceNoteWithTheText() {
        // The texting app's voice note, as its content provider would hand it over.
        shadowOf(app.contentResolver).registerInputStream(android.net.Uri.parse("content://com.example.chat.pics/1"),
            java.io.ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        val who = androidx.core.app.Person.Builder().setName("Pia").build()
        val style = androidx.core.app.NotificationCompat.MessagingStyle(who)
            .addMessage(androidx.core.app.NotificationCompat.MessagingStyle.Message("Look!", 1L, who)
                .setData("audio/mp4", android.net.Uri.parse("content://com.example.chat.pics/1")))
        val n = androidx.core.app.NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setStyle(style).build()
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.example.pics"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.pics"; name = "Pics" }
        })
        val listener = Robolectric.buildService(com.zenritia.eva.notify.MessageListener::class.java).create().get()
        listener.onNotificationPosted(android.service.notification.StatusBarNotification(
            "com.example.pics", "com.example.pics", 4, "pia", 1000, 0, 0, n, android.os.Process.myUserHandle(), 1L))
        val sms = request("POST /me/sms")
        // The note's bytes travel inline as Base64, with their MIME type, next to the text.
        assertTrue(sms.contains("\"body\":\"Look!\"") && sms.contains("\"audio\":\"AQIDBA==\",\"audio_type\":\"audio\\/mp4\""))
    }

    @Test fun locationQuestionOpensTheApp() {
        push("kind" to "question", "body" to "Share where you are?", "qid" to "14", "needs_location" to "1")
        val n = notifications.getNotification(14)
        // A question that needs the location offers Open in place of Yes.
        assertEquals(listOf("Open", "No"), n.actions.map { it.title.toString() })
        val open = shadowOf(n.actions[0].actionIntent).savedIntent
        // The default of 0 matches no question id, so a missing extra fails here.
        assertEquals(14, open.getIntExtra("answer", 0))
        assertEquals(MainActivity::class.java.name, open.component?.className)
    }
}
