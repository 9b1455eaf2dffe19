/*
 * Passes the date fixed when the handler was built to the day callback.
 */
package com.zenritia.eva.ui

import java.time.LocalDate

/** Jumps back to today. */
private class DayHeaderTodayClick(
    private val onDay: (LocalDate) -> Unit,
    private val today: LocalDate,
) : () -> Unit {
    override fun invoke() {
        onDay(today)
    }
}
