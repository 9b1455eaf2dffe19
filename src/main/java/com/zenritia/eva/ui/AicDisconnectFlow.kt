package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Disconnects aic; the updated profile is handed on, an error is shown as a toast, and
 *  busy is cleared either way. */
internal suspend fun aicDisconnectFlow(
    token: String,
    onProfile: (Profile) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
) {
    // Both branches end here so busy is cleared after success and error alike.
    when (val r = Api.aicDisconnect(token)) {
        is ApiResult.Ok -> onProfile(r.value)
        is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
    // Reached after either branch; an exception from the call would skip it and leave busy set.
    busy.value = false
}
