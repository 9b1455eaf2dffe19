package com.zenritia.eva.ui

import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import kotlinx.coroutines.launch

/**
 * Plain get and set wrappers over the screen's state holders.
 */
private fun dayValue(day: androidx.compose.runtime.MutableState<java.time.LocalDate>): java.time.LocalDate = day.value
private fun setDayValue(day: androidx.compose.runtime.MutableState<java.time.LocalDate>, value: java.time.LocalDate) { day.value = value }
private fun tasksOpenValue(tasksOpen: androidx.compose.runtime.MutableState<Boolean>): Boolean = tasksOpen.value
private fun setTasksOpenValue(tasksOpen: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { tasksOpen.value = value }
private fun weatherValue(weather: androidx.compose.runtime.MutableState<Map<String, com.zenritia.eva.net.DayWeather>>): Map<String, com.zenritia.eva.net.DayWeather> = weather.value
private fun setWeatherValue(weather: androidx.compose.runtime.MutableState<Map<String, com.zenritia.eva.net.DayWeather>>, value: Map<String, com.zenritia.eva.net.DayWeather>) { weather.value = value }
private fun agendaValue(agenda: androidx.compose.runtime.MutableState<com.zenritia.eva.net.Agenda?>): com.zenritia.eva.net.Agenda? = agenda.value
private fun setAgendaValue(agenda: androidx.compose.runtime.MutableState<com.zenritia.eva.net.Agenda?>, value: com.zenritia.eva.net.Agenda?) { agenda.value = value }
private fun historyValue(history: androidx.compose.runtime.MutableState<List<com.zenritia.eva.net.Event>>): List<com.zenritia.eva.net.Event> = history.value
private fun setHistoryValue(history: androidx.compose.runtime.MutableState<List<com.zenritia.eva.net.Event>>, value: List<com.zenritia.eva.net.Event>) { history.value = value }
private fun showHistoryValue(showHistory: androidx.compose.runtime.MutableState<Boolean>): Boolean = showHistory.value
private fun setShowHistoryValue(showHistory: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showHistory.value = value }
private fun addingValue(adding: androidx.compose.runtime.MutableState<Boolean>): Boolean = adding.value
private fun setAddingValue(adding: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { adding.value = value }
private fun offlineValue(offline: androidx.compose.runtime.MutableState<String?>): String? = offline.value
private fun setOfflineValue(offline: androidx.compose.runtime.MutableState<String?>, value: String?) { offline.value = value }
private fun openValue(open: androidx.compose.runtime.MutableState<com.zenritia.eva.net.AgendaItem?>): com.zenritia.eva.net.AgendaItem? = open.value
private fun setOpenValue(open: androidx.compose.runtime.MutableState<com.zenritia.eva.net.AgendaItem?>, value: com.zenritia.eva.net.AgendaItem?) { open.value = value }
private fun hiddenValue(hidden: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = hidden.value
private fun setHiddenValue(hidden: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { hidden.value = value }
private fun nowValue(now: androidx.compose.runtime.MutableState<java.time.LocalTime>): java.time.LocalTime = now.value
private fun setNowValue(now: androidx.compose.runtime.MutableState<java.time.LocalTime>, value: java.time.LocalTime) { now.value = value }
private fun latestProfileValue(latestProfile: androidx.compose.runtime.State<com.zenritia.eva.data.Profile?>): com.zenritia.eva.data.Profile? = latestProfile.value

/** Loads the agenda for the selected day; an error is only surfaced when nothing is shown yet. */
private suspend fun load(
    token: String,
    day: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    agenda: androidx.compose.runtime.MutableState<com.zenritia.eva.net.Agenda?>,
    offline: androidx.compose.runtime.MutableState<String?>,
) {
    // The same day is passed as both range arguments, so only that single day is requested.
    when (
        val r = Api.agenda(
            token,
            day.value.toString(),
            day.value.toString(),
        )
    ) {
        is ApiResult.Ok -> {
            // A successful load clears any offline message, even one set by an earlier failure.
            agenda.value = r.value
            offline.value = null
        }
        is ApiResult.Err ->
            if (agenda.value == null) offline.value = r.message
    }
}

/**
 * Fire-and-forget; concurrent refreshes may finish in any order, and the last to finish wins.
 */
private fun refresh(
    scope: kotlinx.coroutines.CoroutineScope,
    token: String,
    day: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    agenda: androidx.compose.runtime.MutableState<com.zenritia.eva.net.Agenda?>,
    offline: androidx.compose.runtime.MutableState<String?>,
) = scope.launch { load(token, day, agenda, offline) }

/** Hides the item right away, marks it done and offers an undo before reloading the agenda. */
private fun complete(
    scope: kotlinx.coroutines.CoroutineScope,
    hidden: androidx.compose.runtime.MutableState<Set<String>>,
    token: String,
    snackbar: androidx.compose.material3.SnackbarHostState,
    day: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    agenda: androidx.compose.runtime.MutableState<com.zenritia.eva.net.Agenda?>,
    offline: androidx.compose.runtime.MutableState<String?>,
    item: com.zenritia.eva.net.AgendaItem,
) {
    // Kind and id are joined with no separator, so the key is unique only if no two kind and id
    // pairs concatenate to the same string.
    val key = "${item.kind}${item.id}"
    // Hide before the network call so the row disappears immediately; the set is replaced rather
    // than mutated so Compose sees a new value.
    hidden.value = hidden.value + key
    scope.launch {
        when (val r = Api.setItemDone(token, item, true)) {
            is ApiResult.Err -> {
                // On failure, unhide at once so the item reappears, then show the server's
                // message.
                hidden.value = hidden.value - key
                snackbar.showSnackbar(r.message)
            }
            is ApiResult.Ok -> {
                // This suspends until the snackbar is dismissed or its action is taken, so the
                // reload waits out the long duration unless the user acts sooner.
                val undo = snackbar.showSnackbar(
                    "Done: ${item.title}",
                    actionLabel = "Undo",
                    duration = androidx.compose.material3.SnackbarDuration.Long,
                )
                // An undo that fails is not reported; the reload that follows shows whatever state
                // the server kept.
                if (undo == androidx.compose.material3.SnackbarResult.ActionPerformed) {
                    Api.setItemDone(token, item, false)
                }
                // Reload whether or not undo was chosen, so the list matches the server's done
                // state either way.
                load(token, day, agenda, offline)
                // Unhide only after the reload, so the item does not flash back in the list before
                // the fresh agenda (without it) replaces the old one.
                hidden.value = hidden.value - key
            }
        }
    }
}
