package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

/** Toggles whether the tasks section is open. */
private class TodayScreenToggleTasks(private val tasksOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Flips the open flag; each click alternates between open and closed.
     */
    override fun invoke() {
        tasksOpen.value = !tasksOpen.value
    }
}
