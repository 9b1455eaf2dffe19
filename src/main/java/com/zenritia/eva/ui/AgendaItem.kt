package com.zenritia.eva.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The quick-add bar for the selected day; reloads the week's agenda once something is added. */
@Composable
fun LazyItemScope.AgendaItem(
    token: String,
    me: String,
    selected: MutableState<LocalDate>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    weekStart: MutableState<LocalDate>,
    agenda: MutableState<Agenda?>
) {
    // The reload uses the current weekStart rather than the selected day's week, and runs in the
    // scope so onAdded returns at once.
    AddTaskBar(token, selected.value, me, onAdded = { scope.launch { load(token, snackbar, weekStart, agenda) } })
}

/** Loads the agenda of the week starting at [weekStart]; an error shows on the snackbar. */
internal suspend fun load(
    token: String,
    snackbar: SnackbarHostState,
    weekStart: MutableState<LocalDate>,
    agenda: MutableState<Agenda?>,
) {
    // The range is the Monday plus six days, inclusive. For example, a week starting
    // 2024-03-04 requests up to 2024-03-10.
    when (val r = Api.agenda(token, weekStart.value.toString(), weekStart.value.plusDays(6).toString())) {
        is ApiResult.Ok -> agenda.value = r.value
        is ApiResult.Err -> snackbar.showSnackbar(r.message)
    }
}
