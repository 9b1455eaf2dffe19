/*
 * Turns the screen's scope, token, snackbar, me and its day, agenda and offline states into a
 * one-argument agenda item callback that forwards them to handle.
 */
package com.zenritia.eva.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Agenda
import com.zenritia.eva.net.AgendaItem
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal class TodayScreenHandle(
    private val scope: CoroutineScope,
    private val token: String,
    private val snackbar: SnackbarHostState,
    private val me: String,
    private val dayState: MutableState<LocalDate>,
    private val agendaState: MutableState<Agenda?>,
    private val offlineState: MutableState<String?>,
) : (AgendaItem) -> Unit {
    override fun invoke(item: AgendaItem) {
        // Unlike TodayScreenComplete, this passes me and no hidden state, and its arguments must
        // follow handle's parameter order.
        handle(scope, token, snackbar, me, dayState, agendaState, offlineState, item, "")
    }
}
