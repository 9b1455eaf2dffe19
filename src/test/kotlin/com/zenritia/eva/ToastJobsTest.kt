package com.zenritia.eva

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The jobs that end in a toast after a request. Their coroutines are queued and run on the test's
 * main thread, where a toast can show, as on a phone; the clock moves only when a step moves it.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ToastJobsTest {
    @get:Rule val compose = screensRule()

    @Before fun host() {
        Host.startProviders()
        // With the clock held, animations and delays run only when a step moves the clock, so
        // every run sees the same frames.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Only the latest toast counts, so an earlier toast with this text does not satisfy the wait.
     */
    private fun toasted(text: String) = compose.until { ShadowToast.getTextOfLatestToast() == text }

    @Test fun setupTextsHerContactCardAgain() {
        signedIn()
        // Setup not done, so the app opens on the setup screen that has the resend button.
        com.zenritia.eva.data.Session(ApplicationProvider.getApplicationContext()).setupDone = false
        launchApp().use {
            compose.waitFor("Text me the contact card again")
            compose.onNodeWithText("Text me the contact card again").performClick()
            toasted("Sent again")
            compose.request("POST /me/resend-welcome")
        }
    }

    @Test fun aThreadIsHandedToHerAndAFailedReplySaysSo() {
        val token = signedIn()
        texted("Ola", "Call me when you can")
        // The texting app's notification, and with it the way to reply, is gone.
        val thread = Host.server.account(token).conversations.values.single().put("thread", "gone")
        launchApp("thread" to thread.getString("key")).use {
            compose.waitFor("Call me when you can")
            compose.onNodeWithText("Text Ola").performTextInput("Is she free at 6?")
            compose.onNodeWithContentDescription("Ask Nyla about this").performClick()
            toasted("Sent to Nyla. Her answer is in her chat.")
            // The draft reaches her chat prefixed with the conversation's label.
            assertTrue(compose.request("POST /me/messages").contains("About my conversation with Ola: Is she free at 6?"))
            compose.onNodeWithText("Text Ola").performTextInput("On my way")
            compose.onNodeWithContentDescription("Send").performClick()
            toasted("Couldn't send that. Open the conversation in your texting app.")
            // The failure is reported to the server as well as in the toast.
            assertTrue(compose.request("POST /me/reply-result").contains("\"how\":\"failed\""))
        }
    }

    @Test fun aSharedBuildGetsANewLink() {
        val token = signedIn(browser = true)
        // The build is already shared, so "New link" asks for a reset; the server then changes the
        // link and keeps the build shared.
        Host.server.account(token).builds.put(org.json.JSONObject().put("id", 7).put("title", "Landing page")
            .put("status", "ready").put("link", "https://b.example/7").put("shared", true).put("price_usd", 4.5))
        launchApp("tab" to "Browser").use {
            compose.waitFor("Browser")
            // A held tab, through its action: the clock that times a press stands still.
            compose.onNodeWithText("Browser").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)
            compose.waitFor("New link")
            compose.onNodeWithText("New link").performClick()
            toasted("New link made; the old one stopped working.")
            assertTrue(compose.request("POST /me/aic/builds/7/share").contains("\"reset\":true"))
        }
    }

    @Test fun settingsTextHerCardAndShowTheServersWord() {
        signedIn()
        launchApp("tab" to "Settings").use {
            compose.waitFor("Account")
            compose.onNodeWithText("Account").performClick()
            compose.waitFor("Text me her contact card")
            // At this screen size the button can sit below the fold, so it is scrolled into view
            // first.
            compose.scrollTo(compose.onNodeWithText("Text me her contact card")).performClick()
            toasted("Contact card sent")
            compose.request("POST /me/resend-welcome")
            // An e-mail account without its host: the server's word shows.
            compose.onNodeWithText("‹ Settings").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
            compose.waitFor("Connectors")
            compose.onNodeWithText("Connectors").performClick()
            compose.waitFor("Connect e-mail")
            compose.onNodeWithText("Connect e-mail").performClick()
            // The server rejects the form for its missing host, and the app shows that detail word
            // for word.
            toasted("Missing host.")
        }
    }
}
