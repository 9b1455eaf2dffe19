package com.zenritia.eva.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.DayWeather
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun DayHeader(
    profile: Profile, day: LocalDate, items: List<AgendaItem>,
    weather: DayWeather?,
    onDay: (LocalDate) -> Unit
) {
    // Read on every recomposition, so the labels and the Today button follow the clock across
    // midnight only when something recomposes.
    val today = LocalDate.now()
    // Horizontal drag/flick anywhere on the date area changes the day:
    // right = previous day, left = next day; springs back on release either way.
    var drag by remember { mutableStateOf(0f) }
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        .pointerInput(day) {
            // Only the sign of the summed drag matters, so any horizontal movement, however small,
            // steps exactly one day; a net zero drag leaves the day unchanged.
            detectHorizontalDragGestures(
                onHorizontalDrag = { _, amount -> drag += amount },
                onDragEnd = {
                    if (drag > 0f) onDay(day.minusDays(1))
                    else if (drag < 0f) onDay(day.plusDays(1))
                    drag = 0f
                }
            )
        }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Relative labels only for today and its immediate neighbours; any other date shows
            // the full weekday name, e.g. "Monday · Mar 3".
            val headline = when (day) {
                today -> "Today"
                today.plusDays(1) -> "Tomorrow"
                today.minusDays(1) -> "Yesterday"
                else -> day.format(DateTimeFormatter.ofPattern("EEEE"))
            } + " · " + day.format(DateTimeFormatter.ofPattern("MMM d"))
            Text(headline, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            // No weather row is drawn when the forecast is null, leaving just the date headline.
            weather?.let {
                Text("  ${weatherIcon(it.code)} ${it.hi}°/${it.lo}°",
                    style = MaterialTheme.typography.labelMedium, color = muted, maxLines = 1)
            }
            Spacer(Modifier.weight(1f))
                IconButton(onClick = { onDay(day.minusDays(1)) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.KeyboardArrowLeft, "Previous day")
                }
                // The Today shortcut is hidden while already on today, so it never triggers a
                // no-op change.
                AnimatedVisibility(visible = day != today) {
                    TextButton(onClick = { onDay(today) }) { Text("Today") }
                }
                IconButton(onClick = { onDay(day.plusDays(1)) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.KeyboardArrowRight, "Next day")
                }
        }
    }
}
