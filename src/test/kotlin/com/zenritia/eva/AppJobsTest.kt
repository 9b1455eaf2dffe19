package com.zenritia.eva

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenritia.eva.data.Session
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

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // State written off the main thread reaches the screen once the main looper runs.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun introThenSignUpWithOneWrongCode() {
        launchApp().use {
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
        val key = Host.server.account(token).conversations.keys.single()
        Host.server.account(token).audio["abcdefghijklmnop12.m4a"] = byteArrayOf(1, 2, 3)
        Host.server.say(token, "them", "(audio abcdefghijklmnop12.m4a)", thread = key)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5_000, 0) }
        launchApp("tab" to "Text").use {
            waitFor("Mark all read")
            compose.onNodeWithText("Mark all read").performClick()
            compose.request("POST /me/inbox/read-all")
            // The texting app's notification is cleared from the tray too.
            assertEquals(0, com.zenritia.eva.notify.MessageListener.getInstance()!!.activeNotifications.size)
            compose.onNodeWithText("Sam").performClick()
            waitFor("Yes, see you at 6")
            compose.onNodeWithContentDescription("Play").performClick()
            compose.request("GET /me/audio/abcdefghijklmnop12.m4a")
            compose.onNodeWithText("Yes, see you at 6").performClick()
            compose.onNodeWithContentDescription("Send").performClick()
            assertTrue(compose.request("POST /me/reply-result").contains("\"how\":\"sent\""))
            assertEquals("Yes, see you at 6", reply())
        }
    }

    @Test fun calendarDayAddsATaskAndPlansTheMonth() {
        signedIn()
        launchApp().use {
            waitFor("Plan my month")
            compose.onNodeWithText("Plan my month").performScrollTo().performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my month"))
            // Paging by the arrow and by a swipe; each month pulls its whole weeks.
            val next = java.time.YearMonth.now().plusMonths(1)
            compose.onNodeWithContentDescription("Next month").performClick()
            compose.request("GET /me/agenda?start=${next.atDay(1).minusDays(next.atDay(1).dayOfWeek.value - 1L)}&")
            compose.onNodeWithText("Mo").performTouchInput { swipeRight(endX = centerX + 600f) }
            waitFor(java.time.YearMonth.now().format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy")))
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
        launchApp("tab" to "Settings").use { scenario ->
            compose.onNodeWithText("Calls & alerts").performClick()
            compose.onNodeWithText("Do Not Disturb for calls").assertExists()
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"dnd_calls\":true"))
            compose.waitUntil(5_000) { Session(ApplicationProvider.getApplicationContext()).profile?.settings?.dndCalls == true }
            // Hold her button: without the phone permission the dialer opens on her number.
            compose.onNodeWithText("Nyla").performTouchInput { longClick() }
            waitFor("Calling Nyla")
            started(scenario) { it.action == android.content.Intent.ACTION_DIAL && it.dataString == "tel:+14155550134" }
            // With it, the call is placed.
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.CALL_PHONE)
            compose.onNodeWithText("Nyla").performTouchInput { longClick() }
            started(scenario) { it.action == android.content.Intent.ACTION_CALL && it.dataString == "tel:+14155550134" }
        }
    }

    @Test fun answerFromNotificationIntentSharesLocationThenAnswers() {
        val token = signedIn()
        Host.server.account(token).questions += 5
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        locatedAt(1.0, 2.0)
        launchApp("answer" to 5).use {
            // A fresh fix is awaited for up to 30 s before the last known one is used.
            compose.request("POST /me/location", 40_000)
            assertTrue(compose.request("POST /me/answer").contains("\"id\":5"))
            compose.waitUntil(5_000) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Sending it now"
            }
        }
    }

    /** Waits for an activity the screen starts that matches [match]; earlier tests' starts are skipped. */
    private fun started(scenario: ActivityScenario<MainActivity>, match: (android.content.Intent) -> Boolean): android.content.Intent {
        var found: android.content.Intent? = null
        compose.waitUntil(10_000) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            scenario.onActivity { a -> generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull(match)?.let { found = it } }
            found != null
        }
        return found!!
    }


    // Real image decoding, for the picked photo.
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test fun chatWithHerAndAnswerHerQuestion() {
        val token = signedIn()
        launchApp("tab" to "Text").use { scenario ->
            waitFor("Nyla")
            compose.onAllNodes(hasText("Nyla"))[0].performClick()
            compose.onNodeWithText("Message Nyla").performTextInput("hi")
            compose.onNodeWithContentDescription("Send").performClick()
            compose.request("POST /me/messages")
            waitFor("Got it: hi")
            Host.server.say(token, "nyla", "Shall I book it?", kind = "question")
            waitFor("Shall I book it?")
            compose.onNodeWithText("Yes").performClick()
            assertTrue(compose.request("POST /me/answer").contains("\"yes\":true"))
            // A photo picked from the phone goes to her with the draft as its caption.
            val picked = java.io.File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "pick.png")
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picked)
            compose.onNodeWithText("Message Nyla").performTextInput("the receipt")
            compose.onNodeWithContentDescription("Send a photo").performClick()
            scenario.onActivity { a ->
                val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }.last { it.intent.action == android.content.Intent.ACTION_GET_CONTENT }
                shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(picked)))
            }
            compose.request("POST /me/photo")
            waitFor("Got it: your photo")
            assertTrue(Host.server.account(token).chat.getValue("nyla").toString().contains(") the receipt\""))
        }
    }

    @Test fun mediaOverlayOpensTheThreadAndHelpCloses() {
        val token = signedIn()
        texted("Ann", "look at this")
        val key = Host.server.account(token).conversations.keys.single()
        Host.server.account(token).media.put(org.json.JSONObject().put("id", 1).put("key", key).put("who", "Ann")
            .put("at", 1.0).put("kind", "link").put("ref", "https://shop.example/a").put("text", "a shop"))
        launchApp("tab" to "Home").use {
            compose.onNodeWithText("Messages").performTouchInput { longClick() }
            waitFor("Links · 1")
            compose.onNodeWithText("Links · 1").performClick()
            compose.onNodeWithText("Ann", substring = true).performClick()
            assertTrue(compose.request("GET /me/thread").contains(java.net.URLEncoder.encode(key, "UTF-8")))
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Help").performClick()
            compose.onNodeWithText("How it works").performClick()
            waitFor("Hold it to call her.")
            compose.onNodeWithText("Close").performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Hold it to call her.", substring = true)).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun browserWatchLiveHandsBackAndBuildsShare() {
        val token = signedIn(browser = true)
        Host.server.account(token).browser.put("state", "working").put("waiting_sign_in", true)
        Host.server.account(token).feed.put("current", org.json.JSONObject().put("task", "Filling the visa form").put("ago", "2m"))
        Host.server.account(token).builds.put(org.json.JSONObject().put("id", 7).put("title", "Landing page")
            .put("status", "ready").put("link", "").put("shared", false).put("price_usd", 4.5))
        launchApp("tab" to "Browser").use { scenario ->
            waitFor("waiting for you to sign in")
            waitFor("Filling the visa form")
            compose.onNodeWithText("Ask the session").performTextInput("total?")
            compose.onNodeWithText("Ask").performClick()
            assertTrue(compose.request("POST /me/browser/ask").contains("total?"))
            compose.onNodeWithText("Stop").performClick()
            compose.request("POST /me/browser/close")
            compose.onAllNodes(hasText("Watch live"))[0].performClick()
            compose.request("POST /me/browser/view")
            compose.waitUntil(5_000) { webView(scenario) != null }
            val bridge = shadowOf(webView(scenario)).getJavascriptInterface("Eva")
            bridge.javaClass.getMethod("handBack").invoke(bridge)
            compose.request("POST /me/browser/done")
            compose.onNodeWithText("Browser").performTouchInput { longClick() }
            waitFor("Landing page")
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("POST /me/aic/builds/7/share").contains("\"enabled\":true"))
        }
    }

    private fun webView(scenario: ActivityScenario<MainActivity>): android.webkit.WebView? {
        var found: android.webkit.WebView? = null
        scenario.onActivity { a ->
            fun walk(v: android.view.View) {
                if (v is android.webkit.WebView) found = v
                if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            walk(a.window.decorView)
        }
        return found
    }

    @Test fun savedLoginsAddAndRemove() {
        signedIn()
        launchApp("tab" to "Settings").use {
            compose.onNodeWithText("Connectors").performClick()
            compose.onNodeWithText("Saved logins").performScrollTo().performClick()
            compose.onNodeWithText("Site").performTextInput("shop.example")
            // The overlay stands over the Connectors page, which has its own fields of these names.
            compose.onAllNodes(hasText("Username")).onLast().performTextInput("ada")
            compose.onAllNodes(hasText("Password")).onLast().performTextInput("pw")
            compose.onNodeWithText("Add").performClick()
            compose.request("POST /me/logins")
            compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Remove")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Remove").performClick()
            compose.onNodeWithText("Remove").performClick()
            compose.request("DELETE /me/logins/")
        }
    }

    @Test fun weekPlanAndTimerCancel() {
        val token = signedIn()
        Host.server.account(token).work.getJSONArray("upcoming").put(org.json.JSONObject().put("id", 5)
            .put("when", "6pm").put("action", "call").put("text", "Call mum"))
        launchApp("tab" to "Home").use {
            compose.onNodeWithText("Week").performClick()
            compose.onNodeWithText("Plan my week").performScrollTo().performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my week"))
            compose.onNodeWithText("next 6pm: Call mum", substring = true).performClick()
            compose.onNodeWithContentDescription("Cancel").performClick()
            compose.request("DELETE /me/reminders/5")
        }
    }

    @Test fun setupThenThePermissionWalkLeadsHome() {
        val token = signedIn()
        val session = Session(ApplicationProvider.getApplicationContext())
        session.setupDone = false
        session.permissionsVersion = 0
        launchApp().use {
            waitFor("(415) 555-0134")
            compose.onNodeWithText("I'm ready").performClick()
            waitFor("Help Nyla help you")
            compose.onNodeWithText("Continue").performClick()
            waitFor("Calendar")
            assertEquals(3, session.permissionsVersion)
        }
    }

    @Test fun expiredSessionReturnsToSignUp() {
        signedIn()
        Session(ApplicationProvider.getApplicationContext()).token = "expired"
        launchApp().use {
            compose.waitUntil(5_000) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper()
                compose.onAllNodes(hasText("Send code")).fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(null, Session(ApplicationProvider.getApplicationContext()).token)
            assertTrue(Session(ApplicationProvider.getApplicationContext()).introSeen)
        }
    }

    @Test fun nowHeaderOpensTheBrowserAndTapTalks() {
        val token = signedIn(browser = true)
        Host.server.account(token).now.put("state", "working").put("text", "Booking a table").put("detail", "opentable.com")
        launchApp("tab" to "Home").use { scenario ->
            waitFor("Booking a table")
            compose.onNodeWithText("Booking a table").performClick()
            waitFor("Nyla's browser")
            compose.onAllNodes(androidx.compose.ui.test.hasText("Nyla") and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
            started(scenario) { it.component?.className == com.zenritia.eva.assist.AssistActivity::class.java.name }
        }
    }

    @Test fun accountChangeIsReadBackAndGoogleConnects() {
        val token = signedIn()
        Host.server.account(token).user.getJSONObject("settings").put("google_available", true)
        launchApp("tab" to "Settings").use { scenario ->
            compose.onNodeWithText("Account").performClick()
            compose.onNodeWithText("Her name").performTextReplacement("Mia")
            compose.onNodeWithText("Save").performClick()
            assertTrue(compose.request("PATCH /me/profile").contains("\"assistant_name\":\"Mia\""))
            waitFor("Mia's number")
            compose.onNodeWithText("‹ Settings").performClick()
            compose.onNodeWithText("Connectors").performClick()
            compose.onNodeWithText("Connect Google").performClick()
            compose.request("POST /me/google/connect")
            started(scenario) { it.dataString?.endsWith("/oauth/google") == true }
        }
    }

    @Test fun dayViewHandsAnItemOverAndAnswersHerNote() {
        val token = signedIn()
        val today = java.time.LocalDate.now().toString()
        Host.server.account(token).items.put(org.json.JSONObject().put("kind", "event").put("id", "4").put("title", "Dentist")
            .put("date", today).put("time", "23:58").put("end_time", "23:59").put("location", "Main St"))
        Host.server.account(token).attention.put(org.json.JSONObject().put("kind", "question").put("text", "Move the dentist?")
            .put("answerable", true))
        launchApp("tab" to "Home").use { scenario ->
            compose.onNodeWithText("Day").performClick()
            waitFor("Move the dentist?")
            compose.onNodeWithText("Plan my day").performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my day"))
            compose.onNodeWithText("Yes").performClick()
            assertTrue(compose.request("POST /me/answer").contains("\"yes\":true"))
            compose.onNodeWithText("Running late").performClick()
            compose.request("POST /me/running-late")
            compose.onAllNodes(hasText("Dentist")).onLast().performClick()
            compose.onNodeWithText("Navigate").performClick()
            started(scenario) { it.dataString == "google.navigation:q=Main%20St" }
            compose.onNodeWithText("Anything Nyla should know?").performTextInput("bring x-rays")
            compose.onNodeWithText("Hand to Nyla").performClick()
            assertTrue(compose.request("POST /me/handle {\"title\":\"Dentist\"").contains("\"notes\":\"bring x-rays\""))
            compose.onNodeWithContentDescription("Next day").performClick()
            compose.request("GET /me/agenda?start=${java.time.LocalDate.now().plusDays(1)}")
        }
    }

    @Test fun anUnreadableDayIsRetriedOnTapAndPulledToRefresh() {
        val token = signedIn()
        // An event without its title: a reply the app can't read, and nothing shown yet.
        val event = org.json.JSONObject().put("kind", "event").put("id", "5").put("date", java.time.LocalDate.now().toString()).put("time", "23:58")
        Host.server.account(token).items.put(event)
        launchApp("tab" to "Home").use { scenario ->
            compose.onNodeWithText("Day").performClick()
            waitFor("Can't reach Nyla right now")
            compose.onNodeWithText("Unexpected reply from the server.").assertExists()
            event.put("title", "Call the bank")
            compose.onNodeWithText("Tap to try again").performClick()
            waitFor("Call the bank")
            Host.server.requests.clear()
            // Meanwhile her calendar access lapsed; the refreshed day asks to reconnect.
            Host.server.account(token).agendaError = "reconnect"
            compose.onNodeWithText("Call the bank").performTouchInput { swipeDown(endY = centerY + 1_500f, durationMillis = 600) }
            compose.request("GET /me/agenda")
            waitFor("Reconnect Google")
            compose.onNodeWithText("Reconnect Google").performClick()
            compose.request("POST /me/google/connect")
            started(scenario) { it.action == android.content.Intent.ACTION_VIEW }
        }
    }

    @Test fun resumingTheAppSharesWhereThePhoneIsAndNewCalls() {
        signedIn()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        org.robolectric.Robolectric.setupContentProvider(PhoneJobsTest.CallLogProvider::class.java, android.provider.CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_CALL_LOG)
        locatedAt(51.5, -0.12)
        launchApp("tab" to "Home").use {
            assertTrue(compose.request("POST /me/location").contains("\"lat\":51.5"))
            assertTrue(compose.request("POST /me/calls").contains("+14155550199"))
        }
    }

    @Test fun waitingListArchivesAReplyAndKeepsAPromise() {
        val token = signedIn()
        Host.server.account(token).waiting.put(org.json.JSONObject().put("key", "msg:w1").put("label", "Bo").put("since", 1.0))
        Host.server.account(token).promises.put(org.json.JSONObject().put("id", 8).put("key", "").put("who", "Bo").put("what", "send the deck"))
        launchApp("tab" to "Text").use {
            waitFor("Waiting on you · 2")
            compose.onNodeWithText("Waiting on you · 2").performClick()
            compose.onNodeWithText("Done").performClick()
            assertTrue(compose.request("POST /me/promises/8").contains("done"))
            compose.onNodeWithText("Bo").performTouchInput { swipeLeft() }
            assertTrue(compose.request("POST /me/conversations/close").contains("msg:w1"))
        }
    }

    @Test fun monthDayOpensTheDayAndATickCanBeUndone() {
        val token = signedIn()
        val today = java.time.LocalDate.now()
        Host.server.account(token).items.put(org.json.JSONObject().put("kind", "task").put("id", "t9").put("title", "Post the forms")
            .put("date", today.toString()))
        Host.server.account(token).events.put(org.json.JSONObject().put("type", "call").put("detail", "Called the bank").put("at", 1.0))
        launchApp("tab" to "Home").use {
            waitFor("1 task")
            compose.onAllNodes(hasText(today.dayOfMonth.toString()) and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
            waitFor("TO-DOS (1) ▸")
            compose.onNodeWithText("TO-DOS (1) ▸").performClick()
            compose.onNodeWithContentDescription("Mark done").performClick()
            compose.request("POST /me/tasks/t9/complete")
            waitFor("Done: Post the forms")
            compose.onNodeWithText("Undo").performClick()
            compose.request("POST /me/tasks/t9/reopen")
            compose.onNodeWithText("see what Nyla has been doing").performScrollTo().performClick()
            compose.request("GET /me/activity")
            waitFor("Called the bank")
        }
    }

    @Test fun linkTheSamePerson() {
        val token = signedIn()
        texted("Jo", "Hi from my work phone")
        texted("Joanne", "Hi from home")
        val jo = Host.server.account(token).conversations.values.first { it.getString("label") == "Jo" }.put("number", "+14155550177").getString("key")
        // A notification's intent opens Jo's thread.
        launchApp("thread" to jo).use { scenario ->
            waitFor("Hi from my work phone")
            compose.onNodeWithContentDescription("Call").performClick()
            started(scenario) { it.action == android.content.Intent.ACTION_DIAL && it.dataString == "tel:+14155550177" }
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Same person as\u2026").performClick()
            waitFor("Joanne")
            compose.onAllNodes(hasText("Joanne")).onLast().performClick()
            assertTrue(compose.request("POST /me/threads/merge").contains("\"into\":\"$jo\""))
        }
    }

    @Test fun swipingAReadRowFavoritesIt() {
        val token = signedIn()
        texted("Kim", "See you")
        Host.server.account(token).conversations.values.single().put("unread", false)
        launchApp("tab" to "Text").use {
            waitFor("Kim")
            compose.onNodeWithText("Kim").performTouchInput { swipeLeft() }
            assertTrue(compose.request("POST /me/conversations/favorite").contains("\"favorite\":true"))
        }
    }

    @Test fun weekComposerAddsToTheSelectedDayAndTextingSettingsSave() {
        signedIn()
        launchApp("tab" to "Home").use {
            compose.onNodeWithText("Week").performClick()
            compose.onNodeWithText("Add Nyla to", substring = true).performTextInput("Call the vet")
            compose.onNodeWithContentDescription("Add").performClick()
            assertTrue(compose.request("POST /me/tasks").contains("\"due\":\"${java.time.LocalDate.now()}\""))
            waitFor("Added to your agenda")
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Texting").performClick()
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"reply_to_me\":false"))
        }
    }

    @Test fun connectorsAndPhonePermissions() {
        val token = signedIn()
        Host.server.account(token).user.getJSONObject("settings").put("aic_available", true)
            .put("google_available", true).put("google", true).put("gmail", true)
        signedInProfile(token)
        launchApp("tab" to "Settings").use { scenario ->
            compose.onNodeWithText("Connectors").performClick()
            compose.onNodeWithText("Turn off Gmail").performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"gmail\":false"))
            compose.onNodeWithText("IMAP host").performTextInput("imap.example")
            compose.onAllNodes(hasText("Username"))[0].performTextInput("ada")
            compose.onNodeWithText("Connect e-mail").performScrollTo().performClick()
            assertTrue(compose.request("POST /me/connectors/email").contains("\"port\":993"))
            compose.onNodeWithText("Connect AIC").performScrollTo().performClick()
            compose.request("POST /me/aic/connect")
            compose.onNodeWithText("‹ Settings").performScrollTo().performClick()
            compose.onNodeWithText("On your phone").performClick()
            // Messages, Notifications, then Contacts.
            compose.onAllNodes(hasText("Allow"))[2].performScrollTo().performClick()
            scenario.onActivity { assertTrue(android.Manifest.permission.READ_CONTACTS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        }
    }

    @Test fun herDocumentOpensInAPdfViewer() {
        val token = signedIn()
        val url = Host.server.addDoc("a".repeat(24), "%PDF-1.4".toByteArray())
        Host.server.say(token, "nyla", "Your itinerary is ready: $url")
        launchApp("tab" to "Text").use { scenario ->
            waitFor("Nyla")
            compose.onAllNodes(hasText("Nyla"))[0].performClick()
            waitFor("PDF document")
            compose.onNodeWithText("PDF document").performClick()
            compose.request("GET /docs/")
            assertEquals("com.zenritia.eva.files", started(scenario) { it.type == "application/pdf" }.data?.authority)
        }
    }
}
