package com.zenritia.eva

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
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

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(NylaMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf(*data)))

    @Test fun questionPushAnsweredFromTheNotification() {
        Host.server.account(token).questions += 12
        push("kind" to "question", "body" to "Book the 7pm table?", "qid" to "12")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(12)
        assertEquals(listOf("Yes", "No"), n.actions.map { it.title.toString() })
        n.actions[0].actionIntent.send()
        assertTrue(request("POST /me/answer").contains("\"yes\":true,\"id\":12"))
        // A second answer to the closed question shows the status note.
        n.actions[1].actionIntent.send()
        request("POST /me/answer {\"yes\":false")
        val status = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString("android.title") == "That question already closed" } }
        val end = System.currentTimeMillis() + 5_000
        while (!status() && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(status())
    }

    @Test fun sendReplyPushRepliesThroughTheTextingApp() {
        val reply = texted("Lee", "Running late?")
        val thread = Host.server.account(token).conversations.values.single()
        push("kind" to "send_reply", "row" to thread.getInt("row").toString(), "text" to "Ten minutes",
            "thread" to thread.getString("thread"), "name" to "Lee")
        assertEquals("Ten minutes", reply())
        assertTrue(request("POST /me/reply-result").contains("\"how\":\"sent\""))
    }

    @Test fun newPushTokenIsRegistered() {
        Robolectric.buildService(NylaMessagingService::class.java).create().get().onNewToken("push-1")
        assertTrue(request("POST /me/device").contains("push-1"))
    }

    @Test fun locationWorkerSharesWhereThePhoneIs() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.77; longitude = -122.42; time = System.currentTimeMillis()
        })
        // The fresh fix arrives on the main thread, so the worker runs beside it.
        val worker = TestListenableWorkerBuilder<LocationWorker>(app).build()
        val result = java.util.concurrent.Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { runBlocking { worker.doWork() } }
        while (!result.isDone) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(ListenableWorker.Result.success(), result.get())
        assertTrue(request("POST /me/location").contains("\"lat\":37.77"))
    }
}
