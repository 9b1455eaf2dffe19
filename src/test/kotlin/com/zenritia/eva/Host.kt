package com.zenritia.eva

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import stubs.EvaServer

/** What Android and the server would be: the stand-in server, and the host part Robolectric skips. */
object Host {
    /** One stand-in for the run; `Api` reads its address once, from the `eva.api.base` setting. */
    val server: EvaServer by lazy { EvaServer().also { System.setProperty("eva.api.base", it.url) } }

    /** Starts the content providers the manifest declares, in their init order, as at process start. */
    fun startProviders() {
        // The server object outlives each test, so its request log is cleared here. request() and
        // request counts then see only this test's traffic.
        server.requests.clear()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // Higher initOrder starts first, as the platform does. A manifest with no providers gives
        // null, hence orEmpty. Passing the ProviderInfo to create keeps the declared authority.
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
}

/**
 * Counts across the whole run, so every sign-up gets its own number; the third is +14155550003.
 */
private var owners = 0

/** A new signed-in phone owner, past intro, setup and the permission walk; returns the token. */
fun signedIn(browser: Boolean = false): String {
    // %04d pads to four digits; past 9999 the number simply grows a digit.
    val token = Host.server.signUp("+1415555%04d".format(++owners))
    Host.server.account(token).user.getJSONObject("settings").put("browser", browser)
    val session = com.zenritia.eva.data.Session(ApplicationProvider.getApplicationContext())
    session.token = token
    signedInProfile(token)
    session.introSeen = true
    session.setupDone = true
    session.permissionsVersion = 3
    return token
}

/** Stores the stand-in's profile of [token] in the session, as after a refresh. */
fun signedInProfile(token: String) {
    // Built by the app's own parser from the server's user record, so it matches what a refresh
    // would store.
    com.zenritia.eva.data.Session(ApplicationProvider.getApplicationContext()).profile =
        com.zenritia.eva.net.Api.profile(Host.server.account(token).user)
}

/** Launches MainActivity with the intent extras a notification or the launcher would give it. */
fun launchApp(vararg extras: Pair<String, Any?>): androidx.test.core.app.ActivityScenario<MainActivity> =
    androidx.test.core.app.ActivityScenario.launch(android.content.Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtras(androidx.core.os.bundleOf(*extras)))

/** The phone's GPS reports [lat], [lon] now, as the location service would. */
fun locatedAt(lat: Double, lon: Double) {
    val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(android.location.LocationManager::class.java)
    org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    org.robolectric.Shadows.shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        // Stamped with the current time so the fix counts as fresh.
        latitude = lat; longitude = lon; time = System.currentTimeMillis()
    })
}

/** Waits until the stand-in has seen a request starting with [prefix], and returns it. */
fun request(prefix: String, timeoutMs: Long = 5_000): String {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // The newest match wins. The log is cleared only in startProviders, so a request made
        // before this call is found at once.
        Host.server.requests.lastOrNull { it.startsWith(prefix) }?.let { return it }
        // Main-thread work that sends requests runs between polls, and the sleep gives the
        // server's threads time.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    // The last eight requests show what came instead.
    throw AssertionError("No request $prefix; saw ${Host.server.requests.takeLast(8)}")
}

/**
 * The screens' rule: their coroutines are queued and run on the test's main thread, as on a phone,
 * and the clock moves only when a step moves it; set `mainClock.autoAdvance = false` once it runs.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
fun screensRule() = androidx.compose.ui.test.junit4.createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

/** Runs frames and the main looper until [done]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.until(timeoutMs: Long = 10_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    // State written outside a coroutine (a click) is applied, as the phone's main thread does before a frame.
    androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
    // One frame is 16 ms of screen time, so 30 passes are about half a second and 60 about one
    // second.
    mainClock.advanceTimeByFrame()
    // Work posted to the main looper (a JavaScript bridge, a lifecycle coroutine) runs too.
    org.robolectric.shadows.ShadowLooper.idleMainLooper()
    done()
}

/** Runs frames until a node shows [text], or is described by it. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitFor(text: String) = until {
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true) or androidx.compose.ui.test.hasContentDescription(text))
        .fetchSemanticsNodes().isNotEmpty()
}

/** performScrollTo a frame at a time: each scroll it asks for is an animation, which only frames run. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.scrollTo(node: androidx.compose.ui.test.SemanticsNodeInteraction) = node.also {
    // NaN equals nothing, so the first pass always leaves still at 0.
    var last = Float.NaN
    var still = 0
    until {
        val shown = node.fetchSemanticsNode()
        // Finds the nearest ancestor that can scroll; with none, first() throws.
        val view = generateSequence(shown.parent) { it.parent }.first { androidx.compose.ui.semantics.SemanticsActions.ScrollBy in it.config }
        val top = shown.positionInRoot.y
        // Negative when the node sticks out above the view, positive when below it, 0 when it is
        // fully inside. A node 40 px above the top gives -40.
        val dy = minOf(top - view.boundsInRoot.top, 0f) + maxOf(top + shown.size.height - view.boundsInRoot.bottom, 0f)
        // Counts passes with the same distance left. Any change restarts the count, so the first
        // scroll is asked on the second equal pass.
        still = if (dy == last) still + 1 else 0
        last = dy
        // Asked again only once the last scroll has stood still, short of it, for half a second.
        if (dy != 0f && still % 30 == 1) view.config[androidx.compose.ui.semantics.SemanticsActions.ScrollBy].action?.invoke(0f, dy)
        // Done once it has stood in view for a second, the scroll's end: a tap during a scroll only stops it.
        dy == 0f && still > 60
    }
}

/** The same as [request], while frames run the screen's coroutines. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.request(prefix: String, timeoutMs: Long = 10_000): String {
    // The default timeout here is 10 s, against 5 s for the plain request.
    until(timeoutMs) { Host.server.requests.any { it.startsWith(prefix) } }
    return Host.server.requests.last { it.startsWith(prefix) }
}

/**
 * Posts a texting app's message notification, with its own reply action, to the notification
 * listener as the system would; returns what a reply through that action said, once one came.
 */
fun texted(who: String, text: String): () -> String? {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    var sent: String? = null
    // Each sender has its own action, so each receiver hears only replies to its own sender.
    val action = "test.REPLY." + who
    context.registerReceiver(object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context, i: android.content.Intent) {
            // "reply" is the key of the action's RemoteInput below.
            sent = android.app.RemoteInput.getResultsFromIntent(i)?.getCharSequence("reply")?.toString()
        }
    }, android.content.IntentFilter(action), android.content.Context.RECEIVER_EXPORTED)
    // The intent is mutable so the reply text can be filled in when the action is sent.
    val pending = android.app.PendingIntent.getBroadcast(context, 1, android.content.Intent(action), android.app.PendingIntent.FLAG_MUTABLE)
    val n = android.app.Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
        .setContentTitle(who).setContentText(text).setCategory(android.app.Notification.CATEGORY_MESSAGE)
        .addAction(android.app.Notification.Action.Builder(null, "Reply", pending)
            .addRemoteInput(android.app.RemoteInput.Builder("reply").build()).build())
        .build()
    org.robolectric.Shadows.shadowOf(context.packageManager).installPackage(
        android.content.pm.PackageInfo().apply {
            packageName = "com.example.chat"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.chat"; name = "Chat" }
        })
    val listener = Robolectric.buildService(com.zenritia.eva.notify.MessageListener::class.java).create().get()
    // Connected before the post, in the order the system uses.
    listener.onListenerConnected()
    val posted = android.service.notification.StatusBarNotification(
        "com.example.chat", "com.example.chat", 3, who, 1000, 0, 0, n, android.os.Process.myUserHandle(), System.currentTimeMillis())
    // Also listed as active, so the listener can find it again when a reply comes.
    org.robolectric.Shadows.shadowOf(listener).addActiveNotification(posted)
    listener.onNotificationPosted(posted)
    // Waits until the message has reached the server, so its conversation exists once this
    // returns.
    request("POST /me/sms")
    // The broadcast is delivered on the main looper, so the looper runs before the reply is read.
    return { org.robolectric.shadows.ShadowLooper.idleMainLooper(); sent }
}
