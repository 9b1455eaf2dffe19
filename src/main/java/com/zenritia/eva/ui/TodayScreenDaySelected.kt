/*
 * Writes the chosen date into the shared day state; TodayScreenItemContent remembers one per day
 * state for DayHeader.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Selects the given day. */
internal class TodayScreenDaySelected(private val dayState: MutableState<LocalDate>) :
    (LocalDate) -> Unit {
    override fun invoke(day: LocalDate) {
        dayState.value = day
    }
}
