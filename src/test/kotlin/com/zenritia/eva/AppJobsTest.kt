package com.zenritia.eva

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenritia.eva.data.Session
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs of the app's screens, each from its start in MainActivity, against the stand-in. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun host() {
        Host.startProviders()
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("session", 0).edit().clear().commit()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun introThenSignUpWithOneWrongCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(3) { compose.onNodeWithText("Next").performClick() }
            compose.onNodeWithText("Get started").performClick()
            compose.onNodeWithText("Your name").performTextInput("Ada")
            compose.onNodeWithText("Phone").performTextInput("+14155550111")
            compose.onNodeWithText("Invite code").performTextInput("ABC")
            compose.onNodeWithText("Send code").performClick()
            waitFor("We texted a code")
            compose.onNodeWithText("Code").performTextInput("wrong")
            compose.onNodeWithText("Verify").performClick()
            waitFor("That code isn't right.")
            compose.onNodeWithText("Code").performTextReplacement(Host.server.codes.getValue("+14155550111"))
            compose.onNodeWithText("Verify").performClick()
            // Signed in without a number yet: setup provisions one.
            waitFor("is ready")
            assertTrue(Session(ApplicationProvider.getApplicationContext()).token != null)
            compose.request("POST /me/provision")
        }
    }

    @Test fun markAllReadAndReplyFromThePhone() {
        val token = signedIn()
        // A text arrives in another app; the listener forwards it and keeps its reply action.
        val reply = texted("Sam", "Are we still on?")
        Host.server.account(token).conversations.values.single().put("suggestions", org.json.JSONArray().put("Yes, see you at 6"))
        val intent = android.content.Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("tab", "Text")
        ActivityScenario.launch<MainActivity>(intent).use {
            waitFor("Mark all read")
            compose.onNodeWithText("Mark all read").performClick()
            compose.request("POST /me/inbox/read-all")
            compose.onNodeWithText("Sam").performClick()
            waitFor("Yes, see you at 6")
            compose.onNodeWithText("Yes, see you at 6").performClick()
            compose.onNodeWithContentDescription("Send").performClick()
            assertTrue(compose.request("POST /me/reply-result").contains("\"how\":\"sent\""))
            assertEquals("Yes, see you at 6", reply())
        }
    }

    @Test fun calendarDayAddsATaskAndPlansTheMonth() {
        signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Plan my month")
            compose.onNodeWithText("Plan my month").performScrollTo().performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my month"))
            compose.onNodeWithText("Day").performClick()
            compose.onNodeWithContentDescription("Add a task for her").performClick()
            compose.onNodeWithText("Add a to-do for Nyla").performTextInput("Buy milk")
            compose.onNodeWithContentDescription("Add").performClick()
            assertTrue(compose.request("POST /me/tasks").contains("Buy milk"))
            // The day list shows it under the folded to-dos.
            waitFor("TO-DOS (1)")
        }
    }

    @Test fun settingsChangeIsReadBackAndHoldCallsHer() {
        signedIn()
        val intent = android.content.Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("tab", "Settings")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.onNodeWithText("Calls & alerts").performClick()
            compose.onNodeWithText("Do Not Disturb for calls").assertExists()
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"dnd_calls\":true"))
            compose.waitUntil(5_000) { Session(ApplicationProvider.getApplicationContext()).profile?.settings?.dndCalls == true }
            // Hold her button: without the phone permission the dialer opens on her number.
            compose.onNodeWithText("Nyla").performTouchInput { longClick() }
            waitFor("Calling Nyla")
            scenario.onActivity { assertEquals("tel:+14155550134", shadowOf(it).nextStartedActivity?.dataString) }
        }
    }

    @Test fun answerFromNotificationIntentSharesLocationThenAnswers() {
        val token = signedIn()
        Host.server.account(token).questions += 5
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 1.0; longitude = 2.0; time = System.currentTimeMillis()
        })
        ActivityScenario.launch<MainActivity>(android.content.Intent(app, MainActivity::class.java).putExtra("answer", 5)).use {
            // A fresh fix is awaited for up to 30 s before the last known one is used.
            compose.request("POST /me/location", 40_000)
            assertTrue(compose.request("POST /me/answer").contains("\"id\":5"))
            compose.waitUntil(5_000) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Sending it now"
            }
        }
    }
}
