/*
 * Renders a scrollable week agenda: a row of seven day cells with week navigation, a collapsible
 * plan for the week, a composer for the selected day, that day's items and a Google connect
 * button, with a snackbar host laid over the bottom. CalendarScreen keeps the week's Monday and
 * the selected day as state. It reloads the agenda through load whenever the week or the Google
 * setting changes, and it filters out items that a tick has hidden. Ticking, handing off and
 * adding each launch an Api call on the screen's coroutine scope and report through the one shared
 * snackbar. Ticking and adding then reload the agenda. DayCell draws one day of the navigator, and
 * prettyDate and planBlockLabel turn ISO date strings into display labels.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.DayWeather

import com.zenritia.eva.net.Goal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Every Api call on this screen is made with token. onProfile receives a freshly fetched profile
 * only after a successful Google connect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    token: String,
    profile: Profile,
    onProfile: (Profile) -> Unit,
    /** True when hosted inside another screen; the header is then left out. */
    embedded: Boolean = false,
    /** Day to open on. */
    startDay: LocalDate = LocalDate.now(),
) {
    // This scope is tied to the screen's composition, so completion, handoff and add coroutines
    // are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // with(DayOfWeek.MONDAY) moves within the same Monday–Sunday week: a Sunday maps back six days
    // and a Monday maps to itself. The holder is kept as a State object, not only delegated,
    // because load and ChipItem take it directly. Keying on startDay resets the week when the
    // caller passes a new day.
    val weekStartState = remember(startDay) { mutableStateOf(startDay.with(DayOfWeek.MONDAY)) }
    var weekStart by weekStartState
    // This is keyed on startDay like the week, so a new startDay resets both the week and the
    // selected day together.
    var selected by remember(startDay) { mutableStateOf(startDay) }
    // Whether the tasks section of the day list is expanded.
    var tasksOpen by remember { mutableStateOf(false) }

    // Weekly forecast (best-effort; the section just hides if it fails).
    var weather by remember { mutableStateOf<Map<String, DayWeather>>(emptyMap()) }
    // This runs once per entry into composition. An Err result leaves the map empty, so every
    // DayCell then receives null and shows no weather line.
    LaunchedEffect(Unit) { (Api.weather(token) as? ApiResult.Ok)?.value?.let { weather = it } }

    // null means the agenda has not loaded yet, and the list then shows its loading row. The State
    // object itself is handed to load so that load can write the result.
    val agendaState = remember { mutableStateOf<Agenda?>(null) }
    var agenda by agendaState
    var openItem by remember { mutableStateOf<AgendaItem?>(null) }

    // Optimistic completion: ticked items hide at once (keyed by kind+id)
    // while the done-flip and the undo snackbar run; they are un-hidden
    // again once the agenda has been reloaded.
    var hidden by remember { mutableStateOf<Set<String>>(emptySet()) }

    // This one host is shared by every coroutine on the screen. A showSnackbar call suspends until
    // its message is dismissed or its action is taken.
    val snackbar = remember { SnackbarHostState() }
    val me = profile.assistantName
    // This is read on each recomposition, so the "today" highlight follows the date if the screen
    // stays open past midnight.
    val today = LocalDate.now()

    // This binds the screen's token, snackbar and state holders, so callers below can reload with
    // a bare load().
    suspend fun load() = load(token, snackbar, weekStartState, agendaState)

    // This re-runs when the week changes or the Google setting flips, for example after the
    // connect button succeeds. A load still running for the old key is cancelled.
    LaunchedEffect(weekStart, profile.settings.google) { load() }

    // This shifts the week by a signed number of weeks. The selected weekday is kept when it lands
    // inside the new Monday–Sunday span, and otherwise the selection falls back to Monday. For
    // example, a Wednesday selected with by = 1 becomes the next Wednesday.
    fun moveWeek(by: Long) {
        weekStart = weekStart.plusWeeks(by)
        val sel = selected.plusWeeks(by)
        selected = if (sel >= weekStart && sel <= weekStart.plusDays(6)) sel else weekStart
    }

    // The item is hidden at once and stays hidden until the agenda has been reloaded, so it does
    // not flash back in the meantime. On Err it is unhidden immediately and there is no reload. On
    // Ok the coroutine waits through the long Undo snackbar before reloading.
    fun complete(item: AgendaItem) {
        // The key is kind and id joined with no separator. It must match the key built in the
        // filter below.
        val key = item.kind + item.id
        hidden = hidden + key
        scope.launch {
            when (val r = Api.setItemDone(token, item, true)) {
                is ApiResult.Err -> {
                    hidden = hidden - key
                    snackbar.showSnackbar(r.message)
                    return@launch
                }
                is ApiResult.Ok -> {
                    val res = snackbar.showSnackbar("Done: ${item.title}", actionLabel = "Undo", duration = SnackbarDuration.Long)
                    // Taking Undo sends the reverse flip, and its result is not checked. The
                    // reload that follows shows whatever state the server then has.
                    if (res == SnackbarResult.ActionPerformed) Api.setItemDone(token, item, false)
                }
            }
            // The reload happens before unhiding, so the ticked item only reappears if the fresh
            // agenda still lists it.
            load()
            hidden = hidden - key
        }
    }

    // extra comes from ItemSheet. The list row passes none.
    fun handle(item: AgendaItem, extra: String = "") {
        scope.launch {
            // Blank parts are dropped before joining. For example, empty notes plus extra "call
            // first" give "call first", with no leading space.
            val notes = listOf(item.notes, extra).filter { it.isNotBlank() }.joinToString(" ")
            // Only task items send their id. Every other kind sends an empty string, so the
            // request carries just the title and notes.
            when (val r = Api.handle(token, item.title, notes, if (item.kind == "task") item.id else "")) {
                is ApiResult.Ok -> snackbar.showSnackbar("$me is on it: ${item.title}")
                is ApiResult.Err -> snackbar.showSnackbar(r.message)
            }
        }
    }

    // This reads the items of the loaded week minus the optimistically hidden ones. Before the
    // first load the list is empty.
    val week = (agenda?.items ?: emptyList()).filterNot { (it.kind + it.id) in hidden }

    // The Box lets the snackbar host sit over the bottom of the list instead of taking a row in
    // it.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When embedded, the host supplies its own header, so the title row is skipped.
            if (!embedded) {
                item(key = "head") {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("AGENDA", color = muted, fontSize = 11.sp)
                            Text(me, color = ink, fontWeight = FontWeight.Bold, fontSize = 34.sp)
                        }
                        // wrapContentHeight centres the initial vertically inside the 52dp circle.
                        Text(
                            InitialLetter(me).toString(),
                            color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.size(52.dp).clip(CircleShape).background(accent).wrapContentHeight(),
                        )
                    }
                }
            }

            // Week navigator and day cells
            item(key = "week") {
                // This is this week's Monday, recomputed on each composition and used as the
                // target of the TODAY chip.
                val nav = LocalDate.now().with(DayOfWeek.MONDAY)
                Column {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { moveWeek(-1) }) { Icon(Icons.Filled.ChevronLeft, "Previous", tint = ink) }
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The month comes from the enum name, not the locale, so MARCH becomes
                            // "March" in every language.
                            Text(selected.month.name.lowercase().replaceFirstChar { it.uppercase() }, color = ink, style = MaterialTheme.typography.titleMedium)
                            // Back to this week and today, shown only while elsewhere.
                            if (weekStart != nav || selected != today)
                                // The chip appears whenever the week or the selected day differs
                                // from now. Tapping it sets both.
                                Text(
                                    "TODAY", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clip(RoundedCornerShape(50)).background(accent)
                                        .clickable { weekStart = nav; selected = today }
                                        .padding(horizontal = 10.dp, vertical = 4.dp),
                                )
                        }
                        IconButton(onClick = { moveWeek(1) }) { Icon(Icons.Filled.ChevronRight, "Next", tint = ink) }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        (0..6).forEach { i ->
                            val day = weekStart.plusDays(i.toLong())
                            // Items are matched to a cell by comparing their date string to the
                            // day's ISO form (yyyy-MM-dd). Weather is looked up with the same key.
                            DayCell(day, day == selected, day == today, week.count { it.date == day.toString() },
                                week.any { it.date == day.toString() && lateFlag(it, today, LocalTime.now()) },
                                weather[day.toString()]) { selected = day }
                        }
                    }
                }
            }

            // ChipItem receives the week holder itself, so it always sees the current week.
            item(key = "plan-week") { ChipItem(scope, token, snackbar, me, weekStartState) }

            // This week's plan; loads lazily the first time it is opened.
            item(key = "plan") {
                // The open flag survives recreation, while goals and err are only remembered.
                // goals stays null until the first fetch succeeds.
                val open = rememberSaveable { mutableStateOf(false) }
                val goals = remember { mutableStateOf<List<Goal>?>(null) }
                val err = remember { mutableStateOf<String?>(null) }
                Column {
                    Text(
                        "THIS WEEK'S PLAN ${if (open.value) "▾" else "▸"}",
                        color = muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // A fetch starts only on opening while goals is still null. Once
                            // loaded, goals are kept across toggles and are not fetched again when
                            // the week changes.
                            open.value = !open.value
                            if (open.value && goals.value == null) {
                                scope.launch {
                                    // The old error is cleared first so the next attempt does not
                                    // keep showing it. Closing and reopening after an error
                                    // retries, because goals is still null.
                                    err.value = null
                                    when (val r = Api.weekPlansFor(token, weekStart.toString())) {
                                        is ApiResult.Ok -> goals.value = r.value
                                        is ApiResult.Err -> err.value = r.message
                                    }
                                }
                            }
                        }.padding(vertical = 6.dp),
                    )
                    if (open.value) {
                        // An error takes precedence, then loading (goals still null), then the
                        // empty-plan hint, then the plan cards.
                        when {
                            err.value != null -> Text(err.value!!, color = accent, fontSize = 13.sp)
                            goals.value == null -> Text("Loading…", color = muted, fontSize = 13.sp)
                            goals.value!!.isEmpty() -> Text(
                                "No plan for this week yet — tell $me your week to fill it in.",
                                color = muted, fontSize = 13.sp,
                            )
                            else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // With several plans for the week, each one is
                                // labelled with its date range.
                                val multi = goals.value!!.size > 1
                                // Each plan is shown as its own card, in the order the list came
                                // back.
                                goals.value!!.forEach { g ->
                                    Card(
                                        colors = CardDefaults.cardColors(containerColor = soft),
                                        shape = RoundedCornerShape(12.dp),
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        Column(Modifier.padding(12.dp)) {
                                            if (multi) {
                                                // The label appears only when there is more than one
                                                // plan, e.g. "MAR 4 – MAR 6".
                                                Text(
                                                    planBlockLabel(g), color = accent,
                                                    fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                                )
                                                Spacer(Modifier.height(4.dp))
                                            }
                                            Text(g.body, color = ink, fontSize = 14.sp)
                                        }
                                    }
                                }
                                // This hint follows the cards and is not shown on the empty or
                                // error branches.
                                Text(
                                    "Ask $me to show next week's plan, or tell her to make changes.",
                                    color = muted, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Composer -- always shown (even on empty days); day-aware label
            item(key = "add") {
                // The error is shown under the field. It is cleared by typing or by a successful
                // add.
                val addError = rememberSaveable { mutableStateOf<String?>(null) }
                Card(
                    colors = CardDefaults.cardColors(containerColor = soft),
                    shape = RoundedCornerShape(18.dp),
                ) {
                    // The draft is keyed on selected, so switching days starts with an empty
                    // field.
                    var newText by rememberSaveable(selected) { mutableStateOf("") }
                    val isPast = selected < LocalDate.now()
                    // The label depends on the selected day: today gives "task", an earlier day
                    // gives "session", and a later day gives "event". The same past test picks the
                    // confirmation text after adding.
                    val label = when {
                        selected == LocalDate.now() -> "task"
                        isPast -> "session"
                        else -> "event"
                    }
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            newText,
                            { newText = it; addError.value = null },
                            placeholder = { Text("Add $label to ${prettyDate(selected.toString(), compact = true)}", color = muted, maxLines = 1) },
                            maxLines = 1,
                            singleLine = true,
                            isError = addError.value != null,
                            supportingText = addError.value?.let { err -> { Text(err) } },
                            modifier = Modifier.weight(1f),
                        )
                        // Blank input does nothing. The field is cleared before the request is
                        // sent, so a failed add shows the error with an empty field.
                        val doAdd: () -> Unit = doAdd@{
                            val t = newText.trim()
                            if (t.isEmpty()) return@doAdd
                            newText = ""
                            scope.launch {
                                // The task is added under the selected day's ISO date. On success
                                // the agenda is reloaded so the new entry appears.
                                when (val r = Api.addTask(token, t, selected.toString())) {
                                    is ApiResult.Ok -> {
                                        addError.value = null
                                        snackbar.showSnackbar(if (isPast) "Added to $me's log" else "Added to your agenda")
                                        load()
                                    }
                                    is ApiResult.Err -> { addError.value = r.message; snackbar.showSnackbar(r.message) }
                                }
                            }
                        }
                        // Only this button triggers doAdd. The field has no keyboard action.
                        IconButton(onClick = doAdd) { Icon(Icons.Filled.AddCircle, "Add", tint = accent) }
                    }
                }
            }

            // Day header
            item(key = "day-title") {
                // The "This week" button is compared with the current Monday, worked out here as
                // in the navigator.
                val nav = LocalDate.now().with(DayOfWeek.MONDAY)
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Only today and tomorrow get a caption. Other days get an empty line,
                        // which keeps the header the same height.
                        Text(
                            when (selected) { today -> "TODAY"; today.plusDays(1) -> "TOMORROW"; else -> "" },
                            color = muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(prettyDate(selected.toString()), color = ink, style = MaterialTheme.typography.titleLarge)
                    }
                    // One tap back to this week and today.
                    if (weekStart != nav) {
                        TextButton(onClick = { weekStart = nav; selected = today }) {
                            Text("This week", color = accent)
                        }
                    }
                }
            }
            // This reads the selected day's items, already filtered for hidden ones. It drives
            // both the empty check and the day list.
            val dayItems = week.filter { it.date == selected.toString() }

            when {
                // A null agenda means no load has filled it yet, which is different from a loaded
                // week with nothing on the chosen day.
                agenda == null -> item(key = "loading") { Text("Loading your week…", color = muted) }
                dayItems.isEmpty() -> item(key = "empty") {
                    Card(colors = CardDefaults.cardColors(containerColor = soft), shape = RoundedCornerShape(18.dp)) {
                        Text("Nothing on today.", color = muted, modifier = Modifier.padding(18.dp))
                    }
                }
                else -> {
                    // now is read once here and passed down, so every row of the list is judged
                    // against the same clock reading.
                    val isToday = selected == today
                    val isPast = selected.isBefore(today)
                    val now = LocalTime.now()

                    // dayAgenda adds its own items to this LazyColumn. Opening an item sets
                    // openItem, which shows the sheet below.
                    dayAgenda(
                        items = dayItems,
                        isToday = isToday, isPast = isPast, now = now,
                        me = me,
                        onOpen = { openItem = it },
                        onTick = { complete(it) },
                        onHandle = { item -> handle(item) },
                        tasksOpen = tasksOpen,
                        onToggleTasks = { tasksOpen = !tasksOpen },
                    )
                }
            }

            // Connect Google nudge -- only when the backend offers it.
            if (!profile.settings.google && profile.settings.googleAvailable) {
                // The item is shown only while Google is available and not yet connected. It
                // disappears once the refreshed profile reports it connected.
                item(key = "connect") {
                    // The flag disables the button for the length of one connect attempt. It is
                    // reset whatever the outcome.
                    val connecting = rememberSaveable { mutableStateOf(false) }
                    // This scope belongs to the item, so a connect in progress is cancelled if the
                    // item leaves composition.
                    val connectScope = rememberCoroutineScope()
                    val ctx = LocalContext.current
                    Button(
                        onClick = {
                            connecting.value = true
                            connectScope.launch {
                                // A null result is taken as success. Any other value means the
                                // connect failed.
                                val err = connectGoogle(ctx, token)
                                // Profile is refreshed only when the connect step returns no
                                // error. If the me call fails, onProfile is never called.
                                if (err == null) (Api.me(token) as? ApiResult.Ok)?.value?.let(onProfile)
                                connecting.value = false
                            }
                        },
                        enabled = !connecting.value,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    ) {
                        Text(
                            "Live calendar sync",
                            color = Color.White,
                        )
                    }
                }
            }

            // Bottom breathing room
            item(key = "bottom") { Spacer(Modifier.height(96.dp)) }
        }

        // The host is aligned to the bottom of the Box, over the list, with 12dp of inset.
        NylaSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(12.dp))
    }

    // The sheet stays open until onDismiss clears openItem. Its tick and handoff go through the
    // same paths as the list rows.
    openItem?.let { item ->
        ItemSheet(
            item = item,
            me = me,
            onDismiss = { openItem = null },
            onComplete = ::complete,
            onHandle = { it, extra -> handle(it, extra) },
        )
    }
}

/**
 * DayCell draws one 40dp cell of the week row: the weekday, the day number, an optional weather
 * line and up to three item dots. Being selected swaps the fill to the accent colour and turns all
 * the text and dots white.
 */
@Composable
internal fun DayCell(
    day: LocalDate,
    selected: Boolean,
    isToday: Boolean,
    count: Int,
    late: Boolean,
    weather: DayWeather?,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) accent else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp)
            .width(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This takes the locale's short weekday name cut to two characters, e.g. "Mon" becomes
        // "Mo".
        Text(
            day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).take(2),
            color = if (selected) Color.White.copy(alpha = 0.85f) else muted,
            style = MaterialTheme.typography.labelSmall,
        )
        // Selected wins over today. Today's number is tinted only when another day is selected.
        Text(
            day.dayOfMonth.toString(),
            color = if (selected) Color.White else if (isToday) accent else ink,
            style = MaterialTheme.typography.titleMedium,
        )
        if (weather != null) {
            // This shows the weather code's icon followed by the day's high, e.g. an icon then
            // "21°".
            Text(
                "${weatherIcon(weather.code)}${weather.hi}°",
                color = if (selected) Color.White.copy(alpha = 0.9f) else muted,
                fontSize = 10.sp,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(3.dp))
        // One dot per item (at most three); the first is tinted when something is late.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Dots are capped at three, so a count of 5 still draws three. When late is set, only
            // the first dot takes the overdue colour, unless the cell is selected.
            for (i in 0 until count.coerceAtMost(3)) {
                val c = if (late && i == 0) overdue else accent
                Box(Modifier.size(4.dp).background(if (selected) Color.White else c, CircleShape))
            }
            // An empty 4dp box keeps the dot row's height, so cells with no items line up with the
            // others.
            if (count == 0) Box(Modifier.size(4.dp))
        }
    }
}

/** "Tuesday, March 5", or compact "Tue, Mar 5"; an unparsable date is returned as given. */
fun prettyDate(iso: String, compact: Boolean = false): String =
    runCatching {
        // The pattern is applied with the default locale, so names follow the device language. Any
        // string that does not parse as an ISO date makes runCatching return the input unchanged.
        LocalDate.parse(iso).format(java.time.format.DateTimeFormatter.ofPattern(if (compact) "EEE, MMM d" else "EEEE, MMMM d"))
    }.getOrDefault(iso)

/** A plan block's date range, "MAR 4 – MAR 6", or one date when it starts and ends the same day. */
private fun planBlockLabel(g: Goal): String {
    // This takes the compact form "Tue, Mar 5", drops the text up to ", " and uppercases what is
    // left, giving "MAR 5". If the input did not parse, there is no ", ", so the whole string is
    // uppercased.
    val f = { d: String -> prettyDate(d, compact = true).substringAfter(", ").uppercase() }
    // Start and end are compared as raw strings, so a one-day block shows a single date.
    return if (g.start == g.end) f(g.start) else "${f(g.start)} – ${f(g.end)}"
}
