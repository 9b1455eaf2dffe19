/*
 * Shows one calendar month as a Monday-first grid of whole weeks, with event and task markers per
 * day and a weather reading where one is known. The visible month is the one piece of shared
 * state. The arrow buttons, the Today button and horizontal swipes all change it, and each change
 * re-runs the agenda fetch for the new grid range. Weather is loaded once, keyed by ISO date
 * string, and looked up per cell. The agenda items are grouped by date for the cells and filtered
 * to the month for the legend totals. The same month state is handed to the month planner.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.DayWeather

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Used for the square task markers in both the legend and the cells, except when a day has overdue
 * items.
 */
private val TaskColor = amber

/** Month grid of the agenda with a weather reading per day where one is known. Tapping a day
 *  hands it to [onDay]. */
@Composable
fun MonthView(token: String, profile: Profile, onDay: (LocalDate) -> Unit) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val me = profile.assistantName
    val today = LocalDate.now()
    // The MutableState object itself is kept so that planMonthSnackbar can be given the state
    // rather than a snapshot of the month.
    val monthState = remember { mutableStateOf(YearMonth.now()) }
    var month by monthState
    // Stays null until the first successful fetch. A later failed fetch leaves the previous agenda
    // in place.
    var agenda by remember { mutableStateOf<Agenda?>(null) }
    // Keys are ISO dates, the same form as LocalDate.toString(), so cells can look up their
    // reading directly.
    var weather by remember { mutableStateOf<Map<String, DayWeather>>(emptyMap()) }

    // Grid spans whole weeks (Monday-first) covering the month.
    val gridStart = month.atDay(1).let { it.minusDays((it.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong()) }
    // Both ends are padded to full weeks. If the 1st is a Wednesday (value 3), gridStart moves
    // back 2 days to Monday. If the month ends on a Friday (value 5), gridEnd moves forward 2 days
    // to Sunday. The grid therefore always holds a multiple of 7 days.
    val gridEnd = month.atEndOfMonth().let { it.plusDays((DayOfWeek.SUNDAY.value - it.dayOfWeek.value).toLong()) }

    // Pull a wide month range; re-pull whenever the month or the Google-connected state changes.
    LaunchedEffect(month, profile.settings.google) {
        // The range covers the padding days too, so leading and trailing cells get their markers.
        // The dates go out as yyyy-MM-dd strings.
        when (val a = Api.agenda(token, gridStart.toString(), gridEnd.toString())) {
            is ApiResult.Ok -> agenda = a.value
            is ApiResult.Err -> snack.showSnackbar(a.message)
        }
    }
    // Weather is fetched once; failures leave the cells without a reading.
    LaunchedEffect(Unit) { (Api.weather(token) as? ApiResult.Ok)?.value?.let { weather = it } }

    // Grouped by the raw date string, so an item only reaches a cell if its date matches
    // LocalDate.toString() exactly.
    val byDay = (agenda?.items ?: emptyList()).groupBy { it.date }
    val monthItems = (agenda?.items ?: emptyList()).filter {
        // A date that fails to parse counts as false, so that item is left out of the totals
        // instead of throwing. Items on padding days are also excluded here, though the grid still
        // shows them.
        runCatching { YearMonth.from(LocalDate.parse(it.date)) == month }.getOrDefault(false)
    }

    // Swipe the calendar body left/right to page through months.
    var drag by remember { mutableStateOf(0f) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            // Month nav + Today
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { month = month.minusMonths(1) }) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Previous month") }
                Text(month.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                    style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                // The Today button appears only while another month is showing.
                if (month != YearMonth.now()) TextButton(onClick = { month = YearMonth.now() }) { Text("Today") }
                IconButton(onClick = { month = month.plusMonths(1) }) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "Next month") }
            }

            Column(
                Modifier.pointerInput(month) {
                    // Horizontal movement accumulates in drag. When the gesture ends, more than
                    // 120 px to the right goes back a month and more than 120 px to the left goes
                    // forward. A 150 px rightward drag pages back, while an 80 px drag does
                    // nothing. The accumulator is reset either way.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            when { drag > 120f -> month = month.minusMonths(1); drag < -120f -> month = month.plusMonths(1) }
                            drag = 0f
                        },
                        onHorizontalDrag = { _, dx -> drag += dx },
                    )
                },
            ) {
                // Weekday header (Mon..Sun)
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // values() runs from Monday to Sunday, which matches the grid's column order.
                    // The locale's short names are cut to two characters.
                    DayOfWeek.values().forEach { d ->
                        Text(d.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault()).take(2),
                            color = muted, style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                    }
                }

                // Week rows
                var cursor = gridStart
                // Each pass emits one week row and moves cursor forward 7 days. Because the span
                // is whole weeks, the loop stops right after gridEnd.
                while (!cursor.isAfter(gridEnd)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    repeat(7) {
                        // The date is copied into d so that onClick keeps this cell's date rather
                        // than the cursor after it has advanced.
                        val d = cursor
                        val items = byDay[d.toString()] ?: emptyList()
                        val inMonth = YearMonth.from(d) == month
                        val isToday = d == today
                        val evts = items.count { it.kind == "event" }
                        // Events are counted by kind, and tasks by isTodo(). These two counts
                        // drive separate markers.
                        val tasks = items.count { it.isTodo() }
                        val overdue = items.any { it.overdue }
                        MonthCell(day = d, inMonth = inMonth, isToday = isToday, events = evts,
                            tasks = tasks, late = overdue, weather = weather[d.toString()],
                            modifier = Modifier.weight(1f), onClick = { onDay(d) })
                        cursor = cursor.plusDays(1)
                    }
                    }
                    Spacer(Modifier.height(3.dp))
                }
            } // swipe container

            // Legend + this month's totals
            val mEv = monthItems.count { it.kind == "event" }
            val mTk = monthItems.count { it.isTodo() }
            // The overdue total counts every overdue item in the month, whatever its kind.
            val mOv = monthItems.count { it.overdue }
            Row(Modifier.padding(top = 10.dp, bottom = 8.dp, start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Singular only for exactly one: 1 gives "1 event", while 0 and 2 give "0 events"
                // and "2 events".
                Dot(accent); Text(" $mEv event${if (mEv == 1) "" else "s"}", color = ink, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(14.dp))
                // The square swatch matches the task marker in the cells, just as Dot matches the
                // event marker.
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(2.dp)).background(TaskColor))
                Text(" $mTk task${if (mTk == 1) "" else "s"}", color = ink, style = MaterialTheme.typography.labelMedium)
                if (mOv > 0) { Spacer(Modifier.width(14.dp)); Text("$mOv overdue", color = overdue, style = MaterialTheme.typography.labelMedium) }
            }

            // Month planner.
            PlanChip(Icons.Outlined.CalendarMonth, "Plan my month") { scope.launch { planMonthSnackbar(token, snack, me, monthState) } }

            // The hint shows only when Google could be connected but is not.
            if (!profile.settings.google && profile.settings.googleAvailable) {
                Text("Connect Google in Settings to see your Google Calendar here.", color = muted,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(8.dp))
            }
            Spacer(Modifier.height(80.dp))
        }
        // The host sits outside the scrolling column, so it stays at the bottom of the screen
        // while the grid scrolls.
        NylaSnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(12.dp))
    }
}

/**
 * Draws one day cell at a fixed height of 70 dp. The background is chosen with today first, then
 * in-month days, and padding days stay transparent.
 */
@Composable
private fun MonthCell(day: LocalDate, inMonth: Boolean, isToday: Boolean, events: Int, tasks: Int,
                      late: Boolean, weather: DayWeather?, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.height(70.dp).clip(RoundedCornerShape(12.dp))
        .background(when { isToday -> mint; inMonth -> soft.copy(alpha = 0.55f); else -> Color.Transparent })
        .clickable(onClick = onClick).padding(horizontal = 3.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // Today is shown bold in the accent colour. Padding days are faded.
        Text(day.dayOfMonth.toString(), fontWeight = if (isToday) FontWeight.Bold else FontWeight.Medium,
            color = if (isToday) accent else if (inMonth) ink else muted.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelLarge)
        // Days without a forecast keep the same row height.
        if (weather != null) {
            // Shows the code's icon followed by the high temperature. A code with no icon leaves
            // just the temperature.
            Text("${weatherIcon(weather.code)}${weather.hi}°", color = muted, fontSize = 10.sp,
                maxLines = 1)
        } else {
            Spacer(Modifier.height(13.dp))
        }
        // Takes up the leftover height so the markers sit at the bottom of every cell.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The overdue colour marks the task square when the day has tasks. It falls to the
            // event dot only when a late day has no tasks, so a day's lateness is shown once.
            if (events > 0) { Dot(if (late && tasks == 0) overdue else accent); Text("$events", color = ink, fontSize = 10.sp, modifier = Modifier.padding(start = 2.dp, end = 4.dp)) }
            if (tasks > 0) { Box(Modifier.size(6.dp).clip(RoundedCornerShape(1.dp)).background(if (late) overdue else TaskColor)); Text("$tasks", color = ink, fontSize = 10.sp, modifier = Modifier.padding(start = 2.dp)) }
        }
    }
}

/**
 * A 6 dp filled circle, used for event markers in the cells and in the legend.
 */
@Composable private fun Dot(c: Color) = Box(Modifier.size(6.dp).background(c, CircleShape))

/** Map a WMO code → a small emoji for the day cell. */
fun weatherIcon(code: Int): String = when (code) {
    // Codes outside the listed values and ranges return an empty string, so the cell shows the
    // temperature alone.
    0 -> "☀️"
    1, 2 -> "🌤️"
    3 -> "☁️"
    45, 48 -> "🌫️"
    in 51..57 -> "🌦️"
    in 61..67, in 80..82 -> "🌧️"
    in 71..77, 85, 86 -> "❄️"
    in 95..99 -> "⛈️"
    else -> ""
}
