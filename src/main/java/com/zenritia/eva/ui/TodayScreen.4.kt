package com.zenritia.eva.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.DayWeather
import com.zenritia.eva.net.Event
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.delay

/**
 * The "Today" screen: the day's agenda with weather, the assistant's notes, quick actions
 * and an optional activity history.
 */
@Composable
fun TodayScreen(
    token: String,
    profile: Profile,
    onProfile: (Profile) -> Unit,
    startDay: java.time.LocalDate = java.time.LocalDate.now(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = profile.assistantName
    // Keyed on startDay, so a new startDay from the caller resets the shown day; local day changes
    // last until then.
    var day by remember(startDay) { mutableStateOf(startDay) }
    // Only this flag survives configuration changes and process recreation; the other state here
    // starts over.
    var tasksOpen by rememberSaveable { mutableStateOf(false) }

    // Weather, fetched once; a failed fetch is ignored.
    var weather by remember { mutableStateOf<Map<String, DayWeather>>(emptyMap()) }
    // Keyed on Unit, so this runs once while the screen stays in composition; a day change does
    // not fetch again.
    LaunchedEffect(Unit) { (Api.weather(token) as? ApiResult.Ok)?.value?.let { weather = it } }

    var agenda by remember { mutableStateOf<Agenda?>(null) }
    var history by remember { mutableStateOf<List<Event>?>(null) }
    var showHistory by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<AgendaItem?>(null) }
    // Optimistic hides: keys ("kind" + "id") of items filtered out of the list locally.
    var hidden by remember { mutableStateOf(setOf<String>()) }
    // The clock, re-stamped on every load so relative times stay current.
    var now by remember { mutableStateOf(LocalTime.now()) }
    // Latest profile for the poll loop; read inside the effect, so updating it doesn't restart it.
    val latestProfile by rememberUpdatedState(profile)
    val snackbar = remember { SnackbarHostState() }

    val pull = rememberPullToRefreshState()

    // One loop per (day, calendar link): load, then poll /me and reload every 20s.
    // Restarts clear the old agenda first so a day change never shows stale data.
    LaunchedEffect(day, profile.settings.google) {
        // Clearing first shows the loading row instead of the previous day's items while the new
        // day loads.
        agenda = null
        now = LocalTime.now()
        load()
        while (true) {
            (Api.me(token) as? ApiResult.Ok)?.value?.let {
                // Equality check stops an unchanged profile from going back up through onProfile
                // on every poll.
                if (it != latestProfile) onProfile(it)
            }
            // 20_000 ms is 20 seconds. The delay is cancelled, and the loop ends, when day or the
            // calendar link changes.
            delay(20_000)
            now = LocalTime.now()
            load()
        }
    }
    // The effect exists only while refreshing. endRefresh drops it from composition, so the next
    // pull starts a fresh run.
    if (pull.isRefreshing) {
        LaunchedEffect(Unit) {
            load()
            now = LocalTime.now()
            pull.endRefresh()
        }
    }
    // Fetches again every time history is opened. A failed fetch keeps the previous list, or the
    // loading row if there was none.
    LaunchedEffect(showHistory) {
        if (showHistory) (Api.activity(token) as? ApiResult.Ok)?.let { history = it.value }
    }

    val a = agenda
    // Read on every recomposition, so isToday and the past-day flag follow the real date.
    val today = java.time.LocalDate.now()
    val isToday = day == today
    // Items hidden locally are left out of the list.
    val items = (a?.items ?: emptyList()).filter { "${it.kind}${it.id}" !in hidden }
    // Up next: the first event today whose end (or start, if it has no end) hasn't passed.
    val upNext = if (isToday) items.firstOrNull { it.kind == "event" && it.time.isNotBlank() && runCatching {
        it.endTime.ifBlank { it.time }.let { end -> java.time.LocalTime.parse(end).let { t -> now.isBefore(t) || now == t } }
    }.getOrDefault(false) } else null

    Box(Modifier.fillMaxSize().nestedScroll(pull.nestedScrollConnection)) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "header") { TodayHeader(profile, items, day, weather) }

            // Quick actions appear only for today and only once an agenda has loaded.
            if (isToday && a != null) item(key = "quick") { QuickActions(items, me) { picked, extra -> handle(picked, extra) } }

            when {
                // A reconnect error takes precedence, so the connect note never shows alongside
                // it.
                a?.error == "reconnect" -> item(key = "reconnect") { ReconnectNote(token, profile, onProfile) }
                !profile.settings.google && profile.settings.googleAvailable ->
                    item(key = "connect") { ConnectNote(token, profile, onProfile) }
            }

            // Her notes, floated above the agenda.
            a?.attention?.forEach { att ->
                item(key = "att-${att.kind}${att.text.hashCode()}") { AttentionCard(token, att, me) { refresh() } }
            }

            // Opening the banner's item reuses the same sheet as tapping an agenda row.
            if (upNext != null) item(key = "upnext") { UpNextBanner(upNext, now, token, snackbar, scope) { open = it } }

            when {
                // Nothing loaded and the last fetch failed: show the offline note.
                a == null && offline != null -> item(key = "offline") {
                    // Tap the offline note to force a retry.
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                        // Clearing offline first makes the list fall through to the loading row
                        // while the retry runs.
                        offline = null
                        refresh()
                    }) { Offline(me, offline) }
                }
                // Covers both the first load and every day change, since the loop clears the
                // agenda.
                a == null -> item(key = "loading") { Loading() }
                // Empty also covers days where every item is hidden locally.
                items.isEmpty() -> item(key = "empty") { Empty(me, isToday) }
                else -> dayAgenda(items, isToday, day.isBefore(today), now, me,
                    { open = it }, ::complete, { handle(it, "") },
                    tasksOpen,
                ) { tasksOpen = !tasksOpen }
            }

            item(key = "history-toggle") {
                TextButton(
                    onClick = { showHistory = !showHistory },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (showHistory) "collapse $me's diary" else "see what $me has been doing",
                        style = MaterialTheme.typography.labelMedium, color = muted,
                    )
                }
            }

            if (showHistory) {
                val h = history
                when {
                    // With no history yet, the loading row stays up, including after a failed
                    // fetch.
                    h == null -> item(key = "h-loading") { StaleRow("pulling up her diary") }
                    h.isEmpty() -> item(key = "h-empty") { StaleRow("nothing yet today — still mostly sleeping") }
                    else -> items(h.take(30)) { EventItem(it, profile) }
                }
            }

            // Bottom space keeps the last rows clear of the floating button and snackbar.
            item(key = "bottom") { Spacer(Modifier.padding(vertical = 24.dp)) }
        }

        PullToRefreshContainer(
            pull,
            Modifier.align(Alignment.TopCenter),
            containerColor = Color.White,
            contentColor = accent,
        )

        NylaSnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter).padding(12.dp),
        )

        // Opens the add sheet for the currently shown day, not necessarily today.
        SmallFloatingActionButton(
            onClick = { adding = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp),
            containerColor = accent,
            contentColor = Color.White,
        ) { Icon(Icons.Default.TaskAlt, "Add a task for her") }
    }

    // A successful add reloads so the new task shows without waiting for the next poll.
    if (adding) AddSheet(token, day, me, onDismiss = { adding = false }) {
        refresh()
    }
    open?.let { item ->
        ItemSheet(item, me, onDismiss = { open = null },
            onComplete = ::complete) { picked, extra -> handle(picked, extra) }
    }
}
