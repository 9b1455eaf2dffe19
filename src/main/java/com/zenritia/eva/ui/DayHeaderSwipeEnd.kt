/*
 * When a drag ends, moves the day by one if the accumulated drag passes 80 either way, then clears
 * the total.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// swipe left -> next day, swipe right -> previous day
private class DayHeaderSwipeEnd(
    private val onDay: (LocalDate) -> Unit,
    private val day: LocalDate,
    private val drag: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        if (drag.value > 80f) onDay(day.minusDays(1))
        else if (drag.value < -80f) onDay(day.plusDays(1))
        // This runs whether or not the day changed, so the next gesture starts from zero.
        drag.value = 0f
    }
}
