package com.zenritia.eva.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenritia.eva.assist.AssistActivity
import com.zenritia.eva.data.Profile
import kotlinx.coroutines.delay

/** The signed-in app: her status on top, the tab's content, the bottom bar, and the overlays. */
@Composable
fun HomeScreen(
    token: String,
    profile: Profile,
    startTab: Tab,
    onProfile: (Profile) -> Unit,
    onReplayIntro: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The soft keyboard counts as up when more than a quarter of the root view lies below the
    // visible frame. With a 2400 px root, a frame bottom of 1500 hides 900 > 600, so keyboard is
    // true. A bottom of 2280 hides only 120 px of bar area, so it stays false.
    val context = LocalContext.current
    val tab = remember { mutableStateOf(startTab) }
    // A notification intent hands a new start tab; follow it.
    LaunchedEffect(startTab) { setTab(tab, startTab) }
    val hint = remember { mutableStateOf("") }
    val showMedia = remember { mutableStateOf(false) }
    val showBuilds = remember { mutableStateOf(false) }
    val showLogins = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val browserFull = remember { mutableStateOf(false) }
    val keyboard = remember { mutableStateOf(false) }
    // The grant result is passed on to placeCall along with her number.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        placeCall(context, profile.agentNumber, it)
    }

    // The bar hides while the soft keyboard takes the bottom of the screen.
    val view = LocalView.current
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            keyboard.value = view.rootView.height - r.bottom > view.rootView.height / 4
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // This result runs when the effect is disposed, on a new view or when the screen leaves,
        // so the listener does not outlive it.
        LayoutListenerRemoval(view, listener)
    }
    // A hint clears itself after 2 s. The effect is keyed on the text, so a different hint
    // restarts the wait. Setting the same text again does not restart it, and blank text starts no
    // timer.
    LaunchedEffect(hint.value) { if (hint.value.isNotBlank()) { delay(2_000); setHint(hint, "") } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The header is dropped during full-screen browsing; tapping it opens the Browser tab.
            if (!browserFull.value) NowHeader(token, profile) { setTab(tab, Tab.Browser) }
            Box(Modifier.weight(1f)) {
                when (currentTab(tab)) {
                    Tab.Home -> CallHome(token, profile, onProfile)
                    Tab.Text -> MessagesScreen(token, profile)
                    Tab.Browser -> BrowserScreen(token, profile, SetBrowserFull(browserFull), ShowLogins(showLogins))
                    Tab.Settings -> SettingsScreen(
                        token, profile, onProfile, onReplayIntro, onSignOut,
                        remember { ShowLoginsClick(showLogins) }, remember { ShowHelpClick(showHelp) },
                    )
                }
            }
            if (hint.value.isNotBlank()) Text(
                hint.value, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = muted,
                style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center,
            )
            if (!browserFull.value && !keyboard.value) {
                HorizontalDivider(color = line)
                // Rebuilt only when the profile changes; the state holders passed in are the same
                // objects for the life of the screen.
                val content = remember(profile) { HomeScreenRowContent(profile, tab, context, hint, callPermission, showMedia, showBuilds) }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly,
                ) { content(this) }
            }
        }
        // Overlays come after the Column inside the Box, so they draw over the tabs and the bar.
        // Media and builds share one close action.
        val hide = remember { HideMediaAndBuilds(showMedia, showBuilds) }
        if (showMedia.value) Overlay(hide) { MediaScreen(token, OpenThreadWithKey(showMedia, tab)) }
        if (showBuilds.value) Overlay(hide) { BuildsScreen(token) }
        if (showLogins.value) Overlay(HideLogins(showLogins)) { LoginsScreen(token, HideLogins(showLogins)) }
        if (showHelp.value) Overlay(HideHelp(showHelp)) { HelpScreen(profile.assistantName, HideHelp(showHelp)) }
    }
}

/** A full-screen layer over the tabs, closed by its close icon or Back. */
@Composable
private fun Overlay(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Overlays are composed after the tabs, so this handler is the latest one. Back therefore
    // closes the overlay before any handler inside the tab, such as a settings page's.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(Color.White)) {
        // The white background covers the tabs underneath.
        IconButton(onClick = onClose, Modifier.align(Alignment.End)) { Icon(Icons.Outlined.Close, "Close") }
        Box(Modifier.weight(1f)) { content() }
    }
}

/** Her button in the bar: tap to talk, hold to call. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RowScope.NylaButton(name: String, onTalk: () -> Unit, onCall: () -> Unit) {
    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(accent).combinedClickable(onClick = onTalk, onLongClick = onCall),
            contentAlignment = Alignment.Center,
        ) { Text(name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall, maxLines = 1) }
    }
}

/** One tab in the bar; a long press runs the tab's second action. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RowScope.BarItem(tab: Tab, selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    // A null onLongClick leaves the tab with a tap only.
    Column(
        Modifier.weight(1f).combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val tint = if (selected) tab.tint else muted
        Icon(tab.icon, null, tint = tint)
        Text(tab.label, color = tint, style = MaterialTheme.typography.labelSmall)
    }
}

/** What she does, and how to reach her. */
@Composable
fun HelpScreen(name: String, onClose: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("How $name works", style = MaterialTheme.typography.headlineSmall)
        Text("$name keeps your calendar, answers texts with you, and does jobs on the web for you.", color = ink)
        Text("Tap $name in the bar to talk to her. Hold it to call her.", color = ink)
        Text("Long-press Messages for media from your texts, and Browser for your AIC builds.", color = muted)
        TextButton(onClick = onClose) { Text("Close") }
    }
}

/** Opens the voice assistant. */
internal fun talkToNyla(context: Context) {
    context.startActivity(Intent(context, AssistActivity::class.java))
}

internal fun currentTab(tab: MutableState<Tab>): Tab = tab.value
internal fun setTab(tab: MutableState<Tab>, value: Tab) { tab.value = value }
internal fun setHint(hint: MutableState<String>, value: String) { hint.value = value }
internal fun setShowMedia(showMedia: MutableState<Boolean>, value: Boolean) { showMedia.value = value }
internal fun setShowBuilds(showBuilds: MutableState<Boolean>, value: Boolean) { showBuilds.value = value }
internal fun setShowLogins(showLogins: MutableState<Boolean>, value: Boolean) { showLogins.value = value }
internal fun setShowHelp(showHelp: MutableState<Boolean>, value: Boolean) { showHelp.value = value }
internal fun setBrowserFull(browserFull: MutableState<Boolean>, value: Boolean) { browserFull.value = value }
