/*
 * When a drag ends, a total beyond 90 either way changes the month: +120 goes back one month, -120
 * goes forward one, and 50 keeps it. The total is then always reset to zero.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import java.time.YearMonth

class MonthViewDragEnd(
    val drag: MutableState<Float>,
    val month: MutableState<YearMonth>,
) : () -> Unit {
    override fun invoke() {
        when {
            drag.value > 90f ->
                month.value = month.value.minusMonths(1)
            drag.value < -90f ->
                month.value = month.value.plusMonths(1)
        }
        drag.value = 0f
    }
}
