package com.zenritia.eva

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenritia.eva.data.Profile
import com.zenritia.eva.data.Session
import com.zenritia.eva.data.Settings
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.notify.CallLogSync
import com.zenritia.eva.notify.Photos
import com.zenritia.eva.notify.Where
import com.zenritia.eva.ui.AudioLink
import com.zenritia.eva.ui.DocLink
import com.zenritia.eva.ui.Links
import com.zenritia.eva.ui.PhotoLink
import com.zenritia.eva.ui.dueOf
import com.zenritia.eva.ui.formatNumber
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: Api's error mapping, the session, the parsers, the permission gates. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun host() { Host.startProviders() }

    @Test fun apiMapsErrors() = runBlocking {
        var signedOut = 0
        // The counter replaces the sign-out hook, so each assertion on it shows exactly how many
        // times a reply signed the user out.
        Api.onSignedOut = { signedOut++ }
        // A wrong token signs out, once, and says so.
        assertEquals(ApiResult.Err("You've been signed out.", 401), Api.me("nobody"))
        assertEquals(1, signedOut)
        // On sign-in a 401-free error carries the server's detail, with no sign-out.
        assertEquals(ApiResult.Err("That code isn't right.", 400), Api.authVerify("+1555", "1", "x", "A", "N"))
        // Any other error carries the server's detail, and signs nobody out.
        val token = signedIn()
        assertEquals(ApiResult.Err("No such task.", 404), Api.completeTask(token, "missing"))
        // Still 1 after the 404, so only the 401 reply signs out.
        assertEquals(1, signedOut)
        // A reply the parser can't read: a thread without its row.
        Host.server.account(token).conversations["k"] = org.json.JSONObject().put("key", "k").put("label", "Sam")
        // The server answered this with a success status, so the error carries only the message
        // and no code.
        assertEquals(ApiResult.Err("Unexpected reply from the server."), Api.thread(token, "k"))
        // An unreachable server, for the byte fetches: null.
        assertNull(Api.download("http://127.0.0.1:9/docs/x.pdf", app.cacheDir))
        // Bytes endpoints answer null on failure.
        assertNull(Api.photo(token, "none"))
    }

    @Test fun sessionRoundTripsAndSignOutKeepsTheIntro() {
        val session = Session(app)
        // Every setting differs from a new account's defaults (reply_to_me true, speech_rate 1.0,
        // credits 0), so a round trip that dropped one would fail.
        val p = Profile("Ada", "+1415", "Mia", null, Settings(replyToMe = false, speechRate = 1.5, credits = 7))
        session.token = "t"
        session.introSeen = true
        session.profile = p
        assertEquals(p, session.profile)
        session.signOut()
        assertNull(session.token)
        assertNull(session.profile)
        assertTrue(session.introSeen)
        assertEquals(0, session.permissionsVersion)
    }

    @Test fun numbersTimesAndMarkers() {
        // A leading +1 is dropped and ten digits become (415) 555-0134; a number that doesn't fit
        // this form comes back as given.
        assertEquals("(415) 555-0134", formatNumber("+1 415-555-0134"))
        assertEquals("555-01", formatNumber("555-01"))
        assertEquals("", formatNumber(null))
        // Today at 15:05 local time, in epoch seconds; 86,400 seconds later is the same time
        // tomorrow.
        val at = LocalDate.now().atTime(15, 5).atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()
        assertEquals("today 3:05 pm", dueOf(at))
        assertEquals("tomorrow 3:05 pm", dueOf(at + 86_400))

        val text = "See (photo abcdefghijklmnop12) and (audio abcdefghijklmnop12.m4a) https://x.example/docs/${"a".repeat(24)}.pdf."
        assertEquals(listOf("abcdefghijklmnop12"), PhotoLink.ids(text))
        assertEquals(listOf("pending"), PhotoLink.ids("(photo pending)"))
        assertEquals(listOf("abcdefghijklmnop12.m4a"), AudioLink.names(text))
        assertEquals("a".repeat(24), DocLink.token(DocLink.find(text)!!))
        // The markers go, but the double space between the words stays; only the trailing space is
        // dropped.
        assertEquals("See  and", AudioLink.strip(PhotoLink.strip("See (photo abcdefghijklmnop12) and (audio abcdefghijklmnop12.m4a)")))
        // The space before the link goes with it: "Here <link>." becomes "Here.".
        assertEquals("Here.", DocLink.strip("Here ${DocLink.find(text)}."))
        val annotated = Links.annotate("Go to https://www.shop.example/a, now", Color.Red)
        assertEquals("https://www.shop.example/a", annotated.getStringAnnotations(Links.TAG, 0, annotated.length).single().item)
        assertEquals("Go to shop.example ↗, now", annotated.text)
    }

    @Test fun nothingIsReadOrSentWithoutItsPermission() {
        val token = signedIn()
        // Any request the calls below made would raise this count.
        val before = Host.server.requests.size
        runBlocking { Where.share(app, token, true) }
        CallLogSync.sync(app)
        assertFalse(Where.grantedInBackground(app))
        assertNull(Photos.fromMms(app, "+14155550100"))
        // A notification that is not a text or chat is not forwarded.
        val plain = android.app.Notification.Builder(app, "x").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("Update ready").setContentText("Restart to update").build()
        // The service is created but never bound to the system, so the test hands it the
        // notification directly.
        org.robolectric.Robolectric.buildService(com.zenritia.eva.notify.MessageListener::class.java).create().get()
            .onNotificationPosted(android.service.notification.StatusBarNotification(
                "com.example.os", "com.example.os", 1, null, 1000, 0, 0, plain, android.os.Process.myUserHandle(), 1L))
        // A forwarded notification would be sent off the calling thread, so the test waits before
        // it counts requests.
        Thread.sleep(200)
        assertEquals(before, Host.server.requests.size)
    }

    @Test fun recognizerPrefersGoogleAndNeverItself() {
        val pm = org.robolectric.Shadows.shadowOf(app.packageManager)
        val intent = android.content.Intent("android.speech.RecognitionService")
        assertNull(com.zenritia.eva.assist.NylaRecognitionService.googleRecognizer(app))
        // The app's own recognizer is among those listed, and another one is listed ahead of
        // Google's.
        for (pkg in listOf(app.packageName, "org.other.voice", "com.google.android.googlequicksearchbox")) {
            pm.addResolveInfoForIntent(intent, android.content.pm.ResolveInfo().apply {
                serviceInfo = android.content.pm.ServiceInfo().apply { packageName = pkg; name = "$pkg.Recognizer" }
            })
        }
        assertEquals("com.google.android.googlequicksearchbox", com.zenritia.eva.assist.NylaRecognitionService.googleRecognizer(app)?.packageName)
    }
}
