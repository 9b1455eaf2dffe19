/*
 * Cancels the reminder with the given id, then reloads work into the given state.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.Work

internal suspend fun cancelAndLoadWork(token: String, id: Int, workState: MutableState<Work?>) {
    // Cancelling first lets the reload pick up the change.
    Api.cancelReminder(token, id)
    loadWork(token, workState)
}
