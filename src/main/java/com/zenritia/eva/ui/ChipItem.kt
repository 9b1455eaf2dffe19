/*
 * Renders a "Plan my week" chip. Tapping it starts a coroutine in the caller's scope, sends a
 * week-planning prompt through Api.handle and shows the outcome on the shared snackbar. The week
 * in the prompt comes from weekStart's value at tap time, not at composition.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Plan my week": asks Eva to look at the calendar and to-dos for the shown week,
 * then reports the outcome in a snackbar.
 */
@Composable
fun LazyItemScope.ChipItem(
    scope: CoroutineScope,
    token: String,
    snackbar: SnackbarHostState,
    me: String,
    weekStart: MutableState<LocalDate>
) {
    PlanChip(Icons.Outlined.DateRange, "Plan my week") {
        // The request and snackbar run in the caller's scope, so the click returns at once, and
        // showSnackbar suspends until the snackbar is dismissed.
        scope.launch {
            // Pattern "MMM d" gives a short month name and day with no year, using the default
            // locale.
            val prompt = "Look at my calendar and to-dos for the week of " +
                weekStart.value.format(DateTimeFormatter.ofPattern("MMM d")) +
                ". Spot clashes, crunch days and anything I'm likely to forget; suggest when to do each to-do, " +
                "add tasks for prep I'll need, and take on whatever you can for me this week."
            val r = Api.handle(token, "Plan my week", prompt, "")
            // On success, the message uses me with the action title; otherwise it shows the
            // error's own message.
            snackbar.showSnackbar(if (r is ApiResult.Ok) "$me is on it: Plan my week" else (r as ApiResult.Err).message)
        }
    }
}
