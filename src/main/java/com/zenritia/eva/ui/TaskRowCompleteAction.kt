/*
 * Marks a task done. It sets the shared ticked state first, so the check icon shows the tick
 * before the completion callback runs. Between those two steps it gives long-press haptic
 * feedback.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.zenritia.eva.net.AgendaItem

internal class TaskRowCompleteAction(
    private val haptics: HapticFeedback,
    private val onComplete: (AgendaItem) -> Unit,
    private val item: AgendaItem,
    private val ticked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        ticked.value = true
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        onComplete(item)
    }
}
