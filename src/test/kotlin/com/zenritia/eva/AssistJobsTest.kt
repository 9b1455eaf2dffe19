package com.zenritia.eva

import android.Manifest
import android.app.Application
import android.os.Bundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenritia.eva.assist.AssistActivity
import com.zenritia.eva.assist.NylaSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The voice assistant: asking by typing, a refused microphone, and the assist gesture's session. */
@RunWith(AndroidJUnit4::class)
class AssistJobsTest {
    /**
     * The rule queues the screen's coroutines on the test thread, and nothing runs until a step
     * drives frames.
     */
    @get:Rule val compose = screensRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private lateinit var token: String

    @Before fun host() {
        Host.startProviders()
        // Set after the rule has started. From here the clock moves one frame per until() pass, or
        // by explicit advances, so the screen's timeouts count those steps rather than wall time.
        compose.mainClock.autoAdvance = false
        token = signedIn()
    }

    @Test fun typedQuestionIsAnsweredAndSpoken() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every clip reports 500 ms and is ready at once, so the spoken reply finishes and the
        // panel can move on.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ActivityScenario.launch(AssistActivity::class.java).use {
            compose.onNodeWithText("Type to Nyla").performTextInput("What's next?")
            compose.onNodeWithText("Send").performClick()
            // The body is matched as written, key order included: a typed question still goes out
            // with voice set.
            assertTrue(compose.request("POST /me/messages").contains("\"text\":\"What's next?\",\"voice\":true"))
            compose.until(5_000) { compose.onAllNodes(hasText("Got it: What's next?")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.request("POST /me/speech").contains("Got it"))
            // Once she has spoken, the panel listens again.
            compose.until(5_000) { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        }
    }

    @Test fun spokenQuestionCarriesTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // What the assist session read off the screen a moment ago.
        com.zenritia.eva.assist.AssistContext.apply { screenText = "Flight 117 delayed"; this.app = "com.example.air"; at = System.currentTimeMillis() }
        ActivityScenario.launch(AssistActivity::class.java).use {
            // Results can only be fed once the panel has started a recognizer; before that there
            // is none to shadow.
            compose.until(5_000) { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Will I make it?"))
            })
            // The screen text and its app follow the question, in this key order.
            assertTrue(compose.request("POST /me/messages").contains(
                "\"text\":\"Will I make it?\",\"voice\":true,\"screen\":\"Flight 117 delayed\",\"screen_app\":\"com.example.air\""))
        }
    }

    @Test fun refusedMicrophoneLeavesTyping() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(AssistActivity::class.java).use { scenario ->
            compose.until { var asked = false; scenario.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
            scenario.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                // No dialog appears here, so the test answers the request itself with the
                // request's own code and permissions.
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
            }
            compose.until(5_000) {
                compose.onAllNodes(hasText("Allow the microphone to talk to Nyla, or type below.")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun assistGestureStartsTheAssistant() {
        val session = NylaSession(app)
        shadowOf(session).create()
        // With flags of 0, showing the session alone starts the assistant activity.
        session.onShow(Bundle(), 0)
        assertEquals(AssistActivity::class.java.name, shadowOf(session).lastAssistantActivityIntent?.component?.className)
        // The system hands over what the app in front shows; a password field is left out.
        val front = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        front.setContentView(android.widget.LinearLayout(front).apply {
            addView(android.widget.TextView(front).apply { text = "Gate 4 closes at 9" })
            addView(android.widget.EditText(front).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                setText("hunter2")
            })
        })
        // The views must be attached and laid out before the structure is read from them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // AssistState's constructor is hidden, so it is reached by reflection. It gets no activity
        // id and no AssistContent, only the front activity's structure.
        val state = android.service.voice.VoiceInteractionSession.AssistState::class.java.getDeclaredConstructor(
            android.service.voice.VoiceInteractionSession.ActivityId::class.java, Bundle::class.java, android.app.assist.AssistStructure::class.java,
            android.app.assist.AssistContent::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }
            .newInstance(null, Bundle(), android.app.assist.AssistStructure(front, false, 0), null, 0, 1)
        session.onHandleAssist(state)
        // Only the TextView's text comes through; the password field's text is not appended.
        assertEquals("Gate 4 closes at 9", com.zenritia.eva.assist.AssistContext.screenText)
    }

    @Test fun recognitionIsForwardedToAnotherRecognizer() {
        // The caller's end of the system binding: what reaches its listener.
        val heard = mutableListOf<String>()
        // Each call is logged as the method name plus its first argument. Returning null suits the
        // listener's void methods.
        val listener = java.lang.reflect.Proxy.newProxyInstance(android.speech.IRecognitionListener::class.java.classLoader,
            arrayOf(android.speech.IRecognitionListener::class.java)) { _, m, args -> heard += m.name + (args?.firstOrNull() ?: ""); null }
        val service = org.robolectric.Robolectric.buildService(com.zenritia.eva.assist.NylaRecognitionService::class.java).create().get()
        // The Callback constructor is hidden and onStartListening is protected, so both go through
        // reflection.
        val callback = android.speech.RecognitionService.Callback::class.java.getDeclaredConstructor(android.speech.RecognitionService::class.java,
            android.speech.IRecognitionListener::class.java, android.content.AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, listener, app.attributionSource)
        val start = { intent: android.content.Intent -> com.zenritia.eva.assist.NylaRecognitionService::class.java
            .getDeclaredMethod("onStartListening", android.content.Intent::class.java, android.speech.RecognitionService.Callback::class.java)
            .apply { isAccessible = true }.invoke(service, intent, callback) }
        // With no other recognizer on the phone the caller hears a client error.
        start(android.content.Intent())
        // Exactly one client error is heard, and no other call.
        assertEquals(listOf("onError${android.speech.SpeechRecognizer.ERROR_CLIENT}"), heard)
        // Resolving the recognition service intent to another package is what makes a second
        // recognizer visible.
        shadowOf(app.packageManager).addResolveInfoForIntent(android.content.Intent("android.speech.RecognitionService"),
            android.content.pm.ResolveInfo().apply { serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "org.other.voice"; name = "Recognizer" } })
        start(android.content.Intent().putExtra("android.speech.extra.LANGUAGE", "en-GB"))
        val inner = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The caller's extras reach the inner recognizer unchanged.
        assertEquals("en-GB", inner.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        inner.triggerOnResults(Bundle().apply { putString("said", "call mum") })
        // The results bundle is passed through as is, printed here by Bundle's toString.
        assertEquals("onResultsBundle[{said=call mum}]", heard.last())
    }

    @Test fun sayingGoodbyeClosesTheAssistant() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ActivityScenario.launch(AssistActivity::class.java).use { scenario ->
            compose.onNodeWithText("Type to Nyla").performTextInput("That's all")
            compose.onNodeWithText("Send").performClick()
            compose.request("POST /me/messages")
            // A reply of kind voice_bye is what ends the session.
            Host.server.say(token, "nyla", "Bye for now", kind = "voice_bye")
            // The prefix includes the text, so this waits for the bye itself to be sent for
            // speech.
            compose.request("POST /me/speech {\"text\":\"Bye for now\"}")
            var finishing = false
            scenario.onActivity { a ->
                // The reply plays to its end, then she hangs up instead of listening again.
                val end = System.currentTimeMillis() + 5_000
                while (!a.isFinishing && System.currentTimeMillis() < end) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                }
                finishing = a.isFinishing
            }
            assertTrue(finishing)
        }
    }

    @Test fun herSilenceEndsTheWaitAfterNinetyLooks() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(AssistActivity::class.java).use {
            compose.onNodeWithText("Type to Nyla").performTextInput("Book it")
            compose.onNodeWithText("Send").performClick()
            compose.request("POST /me/messages")
            // She has not answered: her acknowledgement is taken back before the first look.
            synchronized(Host.server) { Host.server.account(token).chat.getValue("nyla").remove(1) }
            compose.waitUntil(60_000) {
                // Each pass gives one second of screen time, and the looper runs so that posted
                // looks go out.
                compose.mainClock.advanceTimeBy(1_000)
                org.robolectric.shadows.ShadowLooper.idleMainLooper()
                compose.onAllNodes(hasText("She's still on it. The answer will be in the app.")).fetchSemanticsNodes().isNotEmpty()
            }
            // The count holds only because startProviders cleared the log: there are exactly 90
            // looks, and none after the note shows.
            assertEquals(90, Host.server.requests.count { it.startsWith("GET /me/messages") })
        }
    }

    @Test fun aFailedSendSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Emptied so that the refused token cannot sign the app out and leave the panel mid-test.
        com.zenritia.eva.net.Api.onSignedOut = {}
        // A token other than the signed-in one, so the send fails.
        com.zenritia.eva.data.Session(app).token = "revoked"
        ActivityScenario.launch(AssistActivity::class.java).use {
            compose.onNodeWithText("Type to Nyla").performTextInput("Anything new?")
            compose.onNodeWithText("Send").performClick()
            compose.until {
                compose.onAllNodes(hasText("Couldn't reach Nyla. Check your connection.")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
