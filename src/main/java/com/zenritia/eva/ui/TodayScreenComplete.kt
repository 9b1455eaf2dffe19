/*
 * Turns the screen's scope, token, snackbar and its hidden, day, agenda and offline states into a
 * one-argument callback that forwards them with each tapped agenda item to complete.
 */
package com.zenritia.eva.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.AgendaItem
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Completes the given agenda item. */
internal class TodayScreenComplete(
    private val scope: CoroutineScope,
    private val hiddenState: MutableState<Set<String>>,
    private val token: String,
    private val snackbar: SnackbarHostState,
    private val dayState: MutableState<LocalDate>,
    private val agendaState: MutableState<Agenda?>,
    private val offlineState: MutableState<String?>,
) : (AgendaItem) -> Unit {
    override fun invoke(item: AgendaItem) {
        // Arguments are positional, so they must follow complete's parameter order, with the item
        // last.
        complete(scope,
            hiddenState,
            token,
            snackbar,
            dayState,
            agendaState,
            offlineState,
            item)
    }
}
