package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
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
