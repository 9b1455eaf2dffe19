/*
 * Draws a task's check icon from two shared states. The ticked flag, which TaskRowCompleteAction
 * sets to true, picks a check circle or an empty circle. The pop value scales the icon, so a
 * change to either state redraws it.
 */
package com.zenritia.eva.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale

import com.zenritia.eva.net.AgendaItem

internal class TaskRowCheckIcon(
    private val item: AgendaItem,
    private val ticked: MutableState<Boolean>,
    private val pop: State<Float>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val icon = if (ticked.value) Icons.Outlined.CheckCircle
         else Icons.Outlined.RadioButtonUnchecked
        // Ticked comes before overdue, so a done task is muted even when it was overdue.
        val tint = if (ticked.value) muted
         else if (item.overdue) overdue
         else accent
        // Reading pop.value during composition ties the scale to that state, so each new value
        // redraws the icon.
        Icon(imageVector = icon, contentDescription = "Mark done", modifier = Modifier.scale(pop.value), tint = tint)
    }
}
