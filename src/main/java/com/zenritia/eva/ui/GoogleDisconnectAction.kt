package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Disconnect the Google link and refresh the profile, or show the error; then clear the busy flag. */
internal suspend fun googleDisconnectAction(
    token: String,
    onProfile: (Profile) -> Unit,
    context: Context,
    busy: MutableState<Boolean>
) {
    // Either branch falls through to clearing the busy flag, so an error still re-enables the
    // control.
    when (val r = Api.googleDisconnect(token)) {
        is ApiResult.Ok -> onProfile(r.value)
        is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
    // Reset after the result is handled; an exception thrown by the call skips this line.
    busy.value = false
}
