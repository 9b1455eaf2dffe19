/*
 * Builds the callbacks and icons for the week strip; each action writes the shared weekStart and
 * selected states that the caller's composables read. Button and swipe moves both go through
 * moveWeek, so the selection shifts by the same number of weeks and keeps its weekday. The swipe
 * handler gathers drag distance in drag through MonthViewDragChange, acts only once the drag ends,
 * then resets drag to zero.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.DayOfWeek
import java.time.LocalDate

/** Jumps back to the current week and reselects today. */
fun onWeekStart(
    today: LocalDate,
    weekStart: MutableState<LocalDate>,
    selected: MutableState<LocalDate>
): () -> Unit = {
    weekStart.value = today.with(DayOfWeek.MONDAY)
    selected.value = today
}

/** Moves the week by [by] weeks and the selection with it. */
private fun moveWeek(weekStart: MutableState<LocalDate>, selected: MutableState<LocalDate>, by: Long) {
    // Both states shift together, so the selected day keeps the same offset inside the newly shown
    // week.
    weekStart.value = weekStart.value.plusWeeks(by)
    selected.value = selected.value.plusWeeks(by)
}

/**
 * Returns a lambda for use as a click handler; -1 steps back one week, and nextWeekAction passes
 * 1.
 */
fun previousWeekAction(weekStart: MutableState<LocalDate>, selected: MutableState<LocalDate>): () -> Unit =
    { moveWeek(weekStart, selected, -1) }

fun nextWeekAction(weekStart: MutableState<LocalDate>, selected: MutableState<LocalDate>): () -> Unit =
    { moveWeek(weekStart, selected, 1) }

@Composable
fun previousWeekIcon() = Icon(Icons.Filled.ChevronLeft, "Previous", tint = ink)

@Composable
fun nextWeekIcon() = Icon(Icons.Filled.ChevronRight, "Next", tint = ink)

fun selectDayAction(day: LocalDate, selected: MutableState<LocalDate>): () -> Unit = { selected.value = day }

/** A swipe past 90 px moves the week: right to the previous one, left to the next. */
fun dragGesture(
    drag: MutableState<Float>,
    weekStart: MutableState<LocalDate>,
    selected: MutableState<LocalDate>,
): suspend PointerInputScope.() -> Unit = {
    detectHorizontalDragGestures(
        onHorizontalDrag = MonthViewDragChange(drag),
        onDragEnd = {
            if (drag.value > 90f) moveWeek(weekStart, selected, -1)
            else if (drag.value < -90f) moveWeek(weekStart, selected, 1)
            drag.value = 0f
        },
    )
}
