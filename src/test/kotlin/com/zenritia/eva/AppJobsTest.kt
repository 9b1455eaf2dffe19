package com.zenritia.eva

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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
    @get:Rule val compose = screensRule()

    @Before fun host() {
        Host.startProviders()
        // The main clock moves only when the test or a helper advances it. The 5 s playback below
        // ends exactly at the advanceTimeBy call.
        compose.mainClock.autoAdvance = false
        // Empties the "session" preferences before each test, so nothing stored there by one test
        // reaches the next.
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("session", 0).edit().clear().commit()
    }

    @Test fun introThenSignUpWithOneWrongCode() {
        launchApp().use {
            // Three Next taps page through the intro before "Get started" appears.
            repeat(3) { compose.onNodeWithText("Next").performClick() }
            compose.waitFor("Get started")
            compose.onNodeWithText("Get started").performClick()
            compose.waitFor("Your name")
            compose.onNodeWithText("Your name").performTextInput("Ada")
            compose.onNodeWithText("Phone").performTextInput("+14155550111")
            compose.onNodeWithText("Invite code").performTextInput("ABC")
            compose.waitFor("Send code")
            compose.onNodeWithText("Send code").performClick()
            compose.waitFor("We texted a code")
            // A bad code first, to reach the error path. The replacement below uses the code the
            // server issued for this number.
            compose.onNodeWithText("Code").performTextInput("wrong")
            compose.waitFor("Verify")
            compose.onNodeWithText("Verify").performClick()
            compose.waitFor("That code isn't right.")
            // getValue throws if no code was issued for this number, so this also proves "Send
            // code" reached the server.
            compose.onNodeWithText("Code").performTextReplacement(Host.server.codes.getValue("+14155550111"))
            compose.waitFor("Verify")
            compose.onNodeWithText("Verify").performClick()
            // Signed in without a number yet: setup provisions one.
            compose.waitFor("is ready")
            assertTrue(Session(ApplicationProvider.getApplicationContext()).token != null)
            // Signing in leaves the account without a number; the setup screen must ask for one.
            compose.request("POST /me/provision")
        }
    }

    @Test fun markAllReadAndReplyFromThePhone() {
        val token = signedIn()
        // A text arrives in another app; the listener forwards it and keeps its reply action.
        val reply = texted("Sam", "Are we still on?")
        // Suggestions and the audio file must be on the server before the app first loads the
        // thread.
        Host.server.account(token).conversations.values.single().put("suggestions", org.json.JSONArray().put("Yes, see you at 6"))
        val key = Host.server.account(token).conversations.keys.single()
        Host.server.account(token).audio["abcdefghijklmnop12.m4a"] = byteArrayOf(1, 2, 3)
        // The message names the file stored just above. The Play tap must then fetch it by that
        // name.
        Host.server.say(token, "them", "(audio abcdefghijklmnop12.m4a)", thread = key)
        // Robolectric MediaInfo(duration, preparationDelay): a 5 000 ms clip ready at once. The 5
        // 000 ms advance below plays it to the end.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5_000, 0) }
        // A released player refuses calls, as on a phone.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE")
        // The finally block clears the property, so later tests get Robolectric's default player
        // behaviour.
        try { launchApp("tab" to "Text").use {
            compose.waitFor("Mark all read")
            compose.onNodeWithText("Mark all read").performClick()
            compose.request("POST /me/inbox/read-all")
            // The texting app's notification is cleared from the tray too.
            assertEquals(0, com.zenritia.eva.notify.MessageListener.getInstance()!!.activeNotifications.size)
            compose.waitFor("Sam")
            compose.onNodeWithText("Sam").performClick()
            compose.waitFor("Yes, see you at 6")
            compose.waitFor("Play")
            compose.onNodeWithContentDescription("Play").performClick()
            compose.request("GET /me/audio/abcdefghijklmnop12.m4a")
            // The thread's lines shift while it plays: the row with the note now holds another one.
            Host.server.account(token).audio["qrstuvwxyzabcdef34.m4a"] = byteArrayOf(4, 5, 6)
            // Dropping the first line and adding a new note shifts the rows. The fetch asserted
            // below shows the tap loaded the new file, not the one the row held before.
            Host.server.account(token).chat[key]!!.remove(0)
            Host.server.say(token, "them", "(audio qrstuvwxyzabcdef34.m4a)", thread = key)
            compose.mainClock.advanceTimeBy(5_000)
            // Two Play buttons once the new note arrives; index 1 is the new one.
            compose.until { compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithContentDescription("Play")[1].performClick()
            compose.request("GET /me/audio/qrstuvwxyzabcdef34.m4a")
            compose.waitFor("Yes, see you at 6")
            compose.onNodeWithText("Yes, see you at 6").performClick()
            compose.waitFor("Send")
            compose.onNodeWithContentDescription("Send").performClick()
            // The reply goes back through the action captured from the texting app's notification,
            // and reply() reads what it received.
            assertTrue(compose.request("POST /me/reply-result").contains("\"how\":\"sent\""))
            assertEquals("Yes, see you at 6", reply())
        } } finally { System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior") }
    }

    @Test fun calendarDayAddsATaskAndPlansTheMonth() {
        signedIn()
        launchApp().use {
            compose.waitFor("Plan my month")
            compose.scrollTo(compose.onNodeWithText("Plan my month")).performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my month"))
            // Paging by the arrow and by a swipe; each month pulls its whole weeks.
            val next = java.time.YearMonth.now().plusMonths(1)
            compose.waitFor("Next month")
            compose.onNodeWithContentDescription("Next month").performClick()
            // The month view starts on the Monday of the week holding the 1st, since
            // dayOfWeek.value runs 1 (Monday) to 7. If the 1st is a Thursday (4), the start is 3
            // days earlier.
            compose.request("GET /me/agenda?start=${next.atDay(1).minusDays(next.atDay(1).dayOfWeek.value - 1L)}&")
            compose.waitFor("Mo")
            // A swipe to the right pages back to the current month.
            compose.onNodeWithText("Mo").performTouchInput { swipeRight(endX = centerX + 600f) }
            compose.waitFor(java.time.YearMonth.now().format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy")))
            compose.waitFor("Day")
            compose.onNodeWithText("Day").performClick()
            compose.waitFor("Add a task for her")
            compose.onNodeWithContentDescription("Add a task for her").performClick()
            compose.waitFor("Add a to-do for Nyla")
            compose.onNodeWithText("Add a to-do for Nyla").performTextInput("Buy milk")
            compose.waitFor("Add")
            compose.onNodeWithContentDescription("Add").performClick()
            assertTrue(compose.request("POST /me/tasks").contains("Buy milk"))
            // The day list shows it under the folded to-dos.
            compose.waitFor("TO-DOS (1)")
        }
    }

    @Test fun settingsChangeIsReadBackAndHoldCallsHer() {
        signedIn()
        launchApp("tab" to "Settings").use { scenario ->
            compose.waitFor("Calls & alerts")
            compose.onNodeWithText("Calls & alerts").performClick()
            compose.waitFor("Do Not Disturb for calls")
            compose.onNodeWithText("Do Not Disturb for calls").assertExists()
            // The first toggle on this page is the calls Do Not Disturb switch.
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"dnd_calls\":true"))
            // The saved profile must reflect the change, not just the request body.
            compose.until(5_000) { Session(ApplicationProvider.getApplicationContext()).profile?.settings?.dndCalls == true }
            // Hold her button: without the phone permission the dialer opens on her number.
            compose.waitFor("Nyla")
            compose.onNodeWithText("Nyla").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)
            compose.waitFor("Calling Nyla")
            // Without CALL_PHONE the long press falls back to ACTION_DIAL, which needs no
            // permission.
            started(scenario) { it.action == android.content.Intent.ACTION_DIAL && it.dataString == "tel:+14155550134" }
            // With it, the call is placed.
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.CALL_PHONE)
            compose.onNodeWithText("Nyla").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)
            started(scenario) { it.action == android.content.Intent.ACTION_CALL && it.dataString == "tel:+14155550134" }
        }
    }

    @Test fun answerFromNotificationIntentSharesLocationThenAnswers() {
        val token = signedIn()
        // Question id 5 matches the "answer" extra in the launch intent and the "id":5 expected in
        // the answer.
        Host.server.account(token).questions += 5
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        locatedAt(1.0, 2.0)
        launchApp("answer" to 5).use {
            // A fresh fix is awaited for up to 30 s before the last known one is used.
            compose.request("POST /me/location", 40_000)
            assertTrue(compose.request("POST /me/answer").contains("\"id\":5"))
            compose.until(5_000) {
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Sending it now"
            }
        }
    }

    /** Waits for an activity the screen starts that matches [match]; earlier tests' starts are skipped. */
    private fun started(scenario: ActivityScenario<MainActivity>, match: (android.content.Intent) -> Boolean): android.content.Intent {
        var found: android.content.Intent? = null
        compose.until(10_000) {
            // nextStartedActivity returns null once the recorded starts run out, which ends the
            // sequence. Non-matching intents are consumed and skipped. A later pass that finds
            // nothing leaves an earlier match in place.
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
            compose.waitFor("Nyla")
            compose.onAllNodes(hasText("Nyla"))[0].performClick()
            compose.waitFor("Message Nyla")
            compose.onNodeWithText("Message Nyla").performTextInput("hi")
            compose.waitFor("Send")
            compose.onNodeWithContentDescription("Send").performClick()
            compose.request("POST /me/messages")
            compose.waitFor("Got it: hi")
            Host.server.say(token, "nyla", "Shall I book it?", kind = "question")
            compose.waitFor("Shall I book it?")
            compose.waitFor("Yes")
            compose.onNodeWithText("Yes").performClick()
            assertTrue(compose.request("POST /me/answer").contains("\"yes\":true"))
            // A photo picked from the phone goes to her with the draft as its caption.
            val picked = java.io.File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "pick.png")
            // A real 4 × 3 PNG on disk, so the picker result points at a decodable file.
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picked)
            compose.onNodeWithText("Message Nyla").performTextInput("the receipt")
            compose.waitFor("Send a photo")
            compose.onNodeWithContentDescription("Send a photo").performClick()
            scenario.onActivity { a ->
                val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }.last { it.intent.action == android.content.Intent.ACTION_GET_CONTENT }
                shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(picked)))
            }
            compose.request("POST /me/photo")
            compose.waitFor("Got it: your photo")
            // The stored photo line must carry the draft as its caption.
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
            compose.waitFor("Messages")
            compose.onNodeWithText("Messages").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)
            compose.waitFor("Links · 1")
            compose.onNodeWithText("Links · 1").performClick()
            compose.waitFor("Ann")
            compose.onNodeWithText("Ann", substring = true).performClick()
            // The thread key travels URL-encoded in the query.
            assertTrue(compose.request("GET /me/thread").contains(java.net.URLEncoder.encode(key, "UTF-8")))
            compose.waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            compose.waitFor("Help")
            compose.onNodeWithText("Help").performClick()
            compose.waitFor("How it works")
            compose.onNodeWithText("How it works").performClick()
            compose.waitFor("Hold it to call her.")
            compose.onNodeWithText("Close").performClick()
            // Closing must remove the help text entirely, not just cover it.
            compose.until(5_000) { compose.onAllNodes(hasText("Hold it to call her.", substring = true)).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun browserWatchLiveHandsBackAndBuildsShare() {
        val token = signedIn(browser = true)
        Host.server.account(token).browser.put("state", "working").put("waiting_sign_in", true)
        Host.server.account(token).feed.put("current", org.json.JSONObject().put("task", "Filling the visa form").put("ago", "2m"))
        Host.server.account(token).builds.put(org.json.JSONObject().put("id", 7).put("title", "Landing page")
            .put("status", "ready").put("link", "").put("shared", false).put("price_usd", 4.5))
        launchApp("tab" to "Browser").use { scenario ->
            compose.waitFor("waiting for you to sign in")
            compose.waitFor("Filling the visa form")
            compose.onNodeWithText("Ask the session").performTextInput("total?")
            compose.waitFor("Ask")
            compose.onNodeWithText("Ask").performClick()
            assertTrue(compose.request("POST /me/browser/ask").contains("total?"))
            compose.waitFor("Stop")
            compose.onNodeWithText("Stop").performClick()
            compose.request("POST /me/browser/close")
            compose.waitFor("Watch live")
            compose.onAllNodes(hasText("Watch live"))[0].performClick()
            compose.request("POST /me/browser/view")
            compose.until(5_000) { webView(scenario) != null }
            // Calls the "Eva" JavaScript interface by reflection, as the page's script would.
            val bridge = shadowOf(webView(scenario)).getJavascriptInterface("Eva")
            bridge.javaClass.getMethod("handBack").invoke(bridge)
            compose.request("POST /me/browser/done")
            compose.waitFor("Browser")
            compose.onNodeWithText("Browser").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)
            compose.waitFor("Landing page")
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("POST /me/aic/builds/7/share").contains("\"enabled\":true"))
        }
    }

    /**
     * Walks the whole view tree depth-first. If several WebViews exist, the last one visited wins.
     */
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
            compose.waitFor("Connectors")
            compose.onNodeWithText("Connectors").performClick()
            compose.waitFor("Saved logins")
            compose.scrollTo(compose.onNodeWithText("Saved logins")).performClick()
            compose.waitFor("Site")
            compose.onNodeWithText("Site").performTextInput("shop.example")
            // The overlay stands over the Connectors page, which has its own fields of these names.
            compose.onAllNodes(hasText("Username")).onLast().performTextInput("ada")
            compose.onAllNodes(hasText("Password")).onLast().performTextInput("pw")
            compose.waitFor("Add")
            compose.onNodeWithText("Add").performClick()
            compose.request("POST /me/logins")
            compose.until(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Remove")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Remove").performClick()
            compose.waitFor("Remove")
            compose.onNodeWithText("Remove").performClick()
            // Matches any login id.
            compose.request("DELETE /me/logins/")
        }
    }

    @Test fun weekPlanAndTimerCancel() {
        val token = signedIn()
        Host.server.account(token).work.getJSONArray("upcoming").put(org.json.JSONObject().put("id", 5)
            .put("when", "6pm").put("action", "call").put("text", "Call mum"))
        launchApp("tab" to "Home").use {
            compose.waitFor("Week")
            compose.onNodeWithText("Week").performClick()
            compose.waitFor("Plan my week")
            compose.scrollTo(compose.onNodeWithText("Plan my week")).performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my week"))
            compose.waitFor("next 6pm: Call mum")
            compose.onNodeWithText("next 6pm: Call mum", substring = true).performClick()
            compose.waitFor("Cancel")
            compose.onNodeWithContentDescription("Cancel").performClick()
            compose.request("DELETE /me/reminders/5")
        }
    }

    @Test fun setupThenThePermissionWalkLeadsHome() {
        val token = signedIn()
        val session = Session(ApplicationProvider.getApplicationContext())
        session.setupDone = false
        // A version of 0 makes the permission walk show again. Finishing it stores 3.
        session.permissionsVersion = 0
        launchApp().use {
            compose.waitFor("(415) 555-0134")
            compose.onNodeWithText("I'm ready").performClick()
            compose.waitFor("Help Nyla help you")
            compose.waitFor("Continue")
            compose.onNodeWithText("Continue").performClick()
            compose.waitFor("Calendar")
            assertEquals(3, session.permissionsVersion)
        }
    }

    @Test fun expiredSessionReturnsToSignUp() {
        signedIn()
        // A token the server rejects. The app must drop it but keep introSeen, landing on sign-up
        // instead of the intro.
        Session(ApplicationProvider.getApplicationContext()).token = "expired"
        launchApp().use {
            compose.until(5_000) {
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
            compose.waitFor("Booking a table")
            compose.onNodeWithText("Booking a table").performClick()
            compose.waitFor("Nyla's browser")
            // Several nodes say "Nyla"; only the clickable last one starts the assistant.
            compose.onAllNodes(androidx.compose.ui.test.hasText("Nyla") and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
            started(scenario) { it.component?.className == com.zenritia.eva.assist.AssistActivity::class.java.name }
        }
    }

    @Test fun accountChangeIsReadBackAndGoogleConnects() {
        val token = signedIn()
        Host.server.account(token).user.getJSONObject("settings").put("google_available", true)
        launchApp("tab" to "Settings").use { scenario ->
            compose.waitFor("Account")
            compose.onNodeWithText("Account").performClick()
            compose.waitFor("Her name")
            compose.onNodeWithText("Her name").performTextReplacement("Mia")
            compose.waitFor("Save")
            compose.onNodeWithText("Save").performClick()
            assertTrue(compose.request("PATCH /me/profile").contains("\"assistant_name\":\"Mia\""))
            compose.waitFor("Mia's number")
            compose.waitFor("‹ Settings")
            compose.onNodeWithText("‹ Settings").performClick()
            compose.waitFor("Connectors")
            compose.onNodeWithText("Connectors").performClick()
            compose.waitFor("Connect Google")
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
            compose.waitFor("Day")
            compose.onNodeWithText("Day").performClick()
            compose.waitFor("Move the dentist?")
            compose.waitFor("Plan my day")
            compose.onNodeWithText("Plan my day").performClick()
            assertTrue(compose.request("POST /me/handle").contains("Plan my day"))
            compose.onNodeWithText("Yes").performClick()
            assertTrue(compose.request("POST /me/answer").contains("\"yes\":true"))
            compose.waitFor("Running late")
            compose.onNodeWithText("Running late").performClick()
            compose.request("POST /me/running-late")
            compose.waitFor("Dentist")
            compose.onAllNodes(hasText("Dentist")).onLast().performClick()
            compose.waitFor("Navigate")
            compose.onNodeWithText("Navigate").performClick()
            // The location is URL-encoded: the space becomes %20.
            started(scenario) { it.dataString == "google.navigation:q=Main%20St" }
            compose.waitFor("Anything Nyla should know?")
            compose.onNodeWithText("Anything Nyla should know?").performTextInput("bring x-rays")
            compose.waitFor("Hand to Nyla")
            compose.onNodeWithText("Hand to Nyla").performClick()
            // Matching the start of the body tells this hand-over apart from the earlier "Plan my
            // day" request.
            assertTrue(compose.request("POST /me/handle {\"title\":\"Dentist\"").contains("\"notes\":\"bring x-rays\""))
            compose.waitFor("Next day")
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
            compose.waitFor("Day")
            compose.onNodeWithText("Day").performClick()
            compose.waitFor("Can't reach Nyla right now")
            compose.onNodeWithText("Unexpected reply from the server.").assertExists()
            // The same JSONObject sits in items, so adding the title here changes what the retry
            // receives.
            event.put("title", "Call the bank")
            compose.onNodeWithText("Tap to try again").performClick()
            compose.waitFor("Call the bank")
            // Clears recorded requests so the agenda fetch checked below can only come from the
            // pull-to-refresh.
            Host.server.requests.clear()
            // Meanwhile her calendar access lapsed; the refreshed day asks to reconnect.
            Host.server.account(token).agendaError = "reconnect"
            compose.waitFor("Call the bank")
            // A long, slow drag from the row is enough to trigger pull-to-refresh.
            compose.onNodeWithText("Call the bank").performTouchInput { swipeDown(endY = centerY + 1_500f, durationMillis = 600) }
            compose.request("GET /me/agenda")
            compose.waitFor("Reconnect Google")
            compose.onNodeWithText("Reconnect Google").performClick()
            compose.request("POST /me/google/connect")
            started(scenario) { it.action == android.content.Intent.ACTION_VIEW }
        }
    }

    @Test fun resumingTheAppSharesWhereThePhoneIsAndNewCalls() {
        signedIn()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Supplies the call log that the resume step reads and posts.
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
            // Two items: the waiting conversation and the promise.
            compose.waitFor("Waiting on you · 2")
            compose.onNodeWithText("Waiting on you · 2").performClick()
            compose.waitFor("Done")
            compose.onNodeWithText("Done").performClick()
            assertTrue(compose.request("POST /me/promises/8").contains("done"))
            compose.waitFor("Bo")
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
            compose.waitFor("1 task")
            // The day number can appear in several places; the last clickable one is the calendar
            // cell.
            compose.onAllNodes(hasText(today.dayOfMonth.toString()) and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
            compose.waitFor("TO-DOS (1) ▸")
            compose.onNodeWithText("TO-DOS (1) ▸").performClick()
            compose.waitFor("Mark done")
            compose.onNodeWithContentDescription("Mark done").performClick()
            compose.request("POST /me/tasks/t9/complete")
            compose.waitFor("Done: Post the forms")
            compose.waitFor("Undo")
            compose.onNodeWithText("Undo").performClick()
            compose.request("POST /me/tasks/t9/reopen")
            compose.waitFor("see what Nyla has been doing")
            compose.scrollTo(compose.onNodeWithText("see what Nyla has been doing")).performClick()
            compose.request("GET /me/activity")
            compose.waitFor("Called the bank")
        }
    }

    @Test fun linkTheSamePerson() {
        val token = signedIn()
        texted("Jo", "Hi from my work phone")
        texted("Joanne", "Hi from home")
        // Gives Jo a number, which the Call button below must dial.
        val jo = Host.server.account(token).conversations.values.first { it.getString("label") == "Jo" }.put("number", "+14155550177").getString("key")
        // A notification's intent opens Jo's thread.
        launchApp("thread" to jo).use { scenario ->
            compose.waitFor("Hi from my work phone")
            compose.waitFor("Call")
            compose.onNodeWithContentDescription("Call").performClick()
            started(scenario) { it.action == android.content.Intent.ACTION_DIAL && it.dataString == "tel:+14155550177" }
            compose.waitFor("More")
            compose.onNodeWithContentDescription("More").performClick()
            compose.waitFor("Same person as")
            compose.onNodeWithText("Same person as\u2026").performClick()
            compose.waitFor("Joanne")
            compose.onAllNodes(hasText("Joanne")).onLast().performClick()
            assertTrue(compose.request("POST /me/threads/merge").contains("\"into\":\"$jo\""))
        }
    }

    @Test fun swipingAReadRowFavoritesIt() {
        val token = signedIn()
        texted("Kim", "See you")
        // Marks the row as read, so a left swipe favourites it.
        Host.server.account(token).conversations.values.single().put("unread", false)
        launchApp("tab" to "Text").use {
            compose.waitFor("Kim")
            compose.onNodeWithText("Kim").performTouchInput { swipeLeft() }
            assertTrue(compose.request("POST /me/conversations/favorite").contains("\"favorite\":true"))
        }
    }

    @Test fun weekComposerAddsToTheSelectedDayAndTextingSettingsSave() {
        signedIn()
        launchApp("tab" to "Home").use {
            compose.waitFor("Week")
            compose.onNodeWithText("Week").performClick()
            compose.waitFor("Add task to")
            compose.onNodeWithText("Add task to", substring = true).performTextInput("Call the vet")
            compose.waitFor("Add")
            compose.onNodeWithContentDescription("Add").performClick()
            // With no day picked, the composer adds to today.
            assertTrue(compose.request("POST /me/tasks").contains("\"due\":\"${java.time.LocalDate.now()}\""))
            compose.waitFor("Added to your agenda")
            compose.waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            compose.waitFor("Texting")
            compose.onNodeWithText("Texting").performClick()
            compose.waitFor("Reply")
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"reply_to_me\":false"))
        }
    }

    @Test fun connectorsAndPhonePermissions() {
        val token = signedIn()
        Host.server.account(token).user.getJSONObject("settings").put("aic_available", true)
            .put("google_available", true).put("google", true).put("gmail", true)
        // Reloads the stored profile so the app sees the connector flags set just above.
        signedInProfile(token)
        launchApp("tab" to "Settings").use { scenario ->
            compose.waitFor("Connectors")
            compose.onNodeWithText("Connectors").performClick()
            compose.waitFor("Turn off Gmail")
            compose.onNodeWithText("Turn off Gmail").performClick()
            assertTrue(compose.request("PATCH /me/settings").contains("\"gmail\":false"))
            compose.waitFor("IMAP host")
            compose.onNodeWithText("IMAP host").performTextInput("imap.example")
            compose.onAllNodes(hasText("Username"))[0].performTextInput("ada")
            compose.waitFor("Connect e-mail")
            compose.scrollTo(compose.onNodeWithText("Connect e-mail")).performClick()
            // No port was entered, so 993 must be filled in.
            assertTrue(compose.request("POST /me/connectors/email").contains("\"port\":993"))
            compose.waitFor("Connect AIC")
            compose.scrollTo(compose.onNodeWithText("Connect AIC")).performClick()
            compose.request("POST /me/aic/connect")
            compose.waitFor("‹ Settings")
            compose.scrollTo(compose.onNodeWithText("‹ Settings")).performClick()
            compose.waitFor("On your phone")
            compose.onNodeWithText("On your phone").performClick()
            // Messages, Notifications, then Contacts.
            compose.waitFor("Allow")
            compose.scrollTo(compose.onAllNodes(hasText("Allow"))[2]).performClick()
            scenario.onActivity { assertTrue(android.Manifest.permission.READ_CONTACTS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        }
    }

    @Test fun herDocumentOpensInAPdfViewer() {
        val token = signedIn()
        // The 24-character document id becomes part of the URL she sends.
        val url = Host.server.addDoc("a".repeat(24), "%PDF-1.4".toByteArray())
        Host.server.say(token, "nyla", "Your itinerary is ready: $url")
        launchApp("tab" to "Text").use { scenario ->
            compose.waitFor("Your itinerary is ready")
            compose.onAllNodes(hasText("Nyla"))[0].performClick()
            compose.waitFor("PDF document")
            compose.onNodeWithText("PDF document").performClick()
            compose.request("GET /docs/")
            // The PDF must be opened through the app's own content authority, not a raw file URI.
            assertEquals("com.zenritia.eva.files", started(scenario) { it.type == "application/pdf" }.data?.authority)
        }
    }
}
