/*
 * Flips the shared history flag on each call, so two calls restore it.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

private class TodayScreenToggleHistory(private val showHistory: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHistory.value = !showHistory.value
    }
}
