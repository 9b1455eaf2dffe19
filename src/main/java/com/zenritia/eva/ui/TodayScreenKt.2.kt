package com.zenritia.eva.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the item to the API (notes and extra text joined, task id only for tasks),
 * reports the outcome on the snackbar and reloads the day.
 */
private fun handle(
    scope: CoroutineScope,
    token: String,
    snackbar: SnackbarHostState,
    me: String,
    day: MutableState<LocalDate>,
    agenda: MutableState<Agenda>,
    offline: MutableState<String>,
    item: AgendaItem,
    extra: String,
) {
    scope.launch {
        // Blank parts are dropped before joining, so notes "" and extra "call back" send just
        // "call back". Items whose kind is not "task" send an empty id.
        val r = Api.handle(
            token,
            item.title,
            listOf(item.notes, extra).filter { it.isNotBlank() }.joinToString(" "),
            if (item.kind == "task") item.id else "",
        )
        // Results other than Ok or Err show no snackbar.
        when (r) {
            is ApiResult.Ok -> snackbar.showSnackbar("$me is on it: ${item.title}")
            is ApiResult.Err -> snackbar.showSnackbar(r.message)
            else -> {}
        }
        // Runs after every outcome, including errors, but only once showSnackbar returns, which
        // happens when the snackbar is dismissed.
        load(token, day, agenda, offline)
    }
}

/** "Good morning" etc. by the hour of day; "Still up" before 5am. */
private fun unusedGreeting(): String {
    val h = LocalTime.now().hour
    // Hours 0 through 4 fall through to "Still up".
    return when (h) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        in 17..23 -> "Good evening"
        else -> "Still up"
    }
}
