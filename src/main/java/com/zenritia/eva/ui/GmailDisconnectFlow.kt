package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Turns the Gmail connection off in the settings; the updated profile is handed on, an error
 *  is shown as a toast, and busy is cleared either way. */
internal suspend fun gmailDisconnectFlow(
    token: String,
    onProfile: (Profile) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
) {
    // This only sends gmail = false; the profile the server returns is handed on.
    when (val r = Api.updateSettings(token, gmail = false)) {
        is ApiResult.Ok -> onProfile(r.value)
        is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
    // Cleared after both branches so the screen is never left busy after a reply.
    busy.value = false
}
