/*
 * Draws one week as a card inside a lazy list: a header row with previous and next buttons around
 * a date-range label, then a row of seven day cells. It reads and writes the shared weekStart and
 * selected states, and it hands those same states to the arrow actions, the drag gesture and each
 * cell's click action. Agenda items and weather are matched to each day by the date's ISO string.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.DayWeather
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * weekStart is treated as the first of seven consecutive days, and week may hold items for any
 * dates, since each cell filters its own.
 */
@Composable
internal fun LazyItemScope.WeekRowContent(
    weekStart: MutableState<LocalDate>,
    selected: MutableState<LocalDate>,
    week: List<AgendaItem>,
    today: LocalDate,
    weather: MutableState<Map<String, DayWeather>>,
) {
    // The drag offset is remembered across recompositions of this item and passed to the gesture
    // helper.
    val drag = remember { mutableStateOf(0f) }
    // Drag gesture handler; the pointer input restarts whenever the week start changes.
    val dragHandler = remember(weekStart, selected) { dragGesture(drag, weekStart, selected) }

    // Clipping comes before the background so the soft fill follows the rounded corners, and
    // pointerInput comes last so its hit area includes the padding.
    val cardModifier = Modifier
        .clip(RoundedCornerShape(18.dp))
        .background(soft)
        .padding(vertical = 6.dp)
        .pointerInput(weekStart.value, dragHandler)

    Column(
        modifier = cardModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = remember(weekStart, selected) { previousWeekAction(weekStart, selected) }
            ) {
                previousWeekIcon()
            }

            // The label covers the start through start plus 6, so a start of Mar 30 gives "Mar 30
            // – Apr 5".
            val label =
                weekStart.value.format(DateTimeFormatter.ofPattern("MMM d")) +
                        " – " +
                        weekStart.value.plusDays(6).format(DateTimeFormatter.ofPattern("MMM d"))

            // weight(1f) gives the label all the width left between the two buttons, which keeps
            // the arrows at the edges.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall
            )

            IconButton(onClick = remember(weekStart, selected) { nextWeekAction(weekStart, selected) }) { nextWeekIcon() }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // it runs from 0 to 6, so the cells cover weekStart through weekStart plus 6.
            repeat(7) {
                val date = weekStart.value.plusDays(it.toLong())
                val isSelected = date == selected.value
                // LocalDate.toString() yields yyyy-MM-dd, so item.date must use that exact form,
                // and a day with no matches gets count 0 and late false.
                val items = week.filter { item -> item.date == date.toString() }
                DayCell(
                    day = date,
                    selected = isSelected,
                    isToday = date == today,
                    count = items.size,
                    late = items.any { item -> item.overdue },
                    weather = weather.value[date.toString()],
                    onClick = selectDayAction(date, selected)
                )
            }
        }


    }
}
