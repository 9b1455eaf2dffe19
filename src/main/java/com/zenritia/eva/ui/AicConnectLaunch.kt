package com.zenritia.eva.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Asks the server for the aic authorize URL and opens it in the browser; waiting flips so
 *  the screen knows a connection is pending. */
internal suspend fun aicConnectLaunch(
    token: String,
    context: Context,
    waiting: MutableState<Boolean>,
) {
    // An error toast is long so the server message can be read.
    when (val r = Api.aicConnectUrl(token)) {
        is ApiResult.Ok -> {
            // Waiting is set only after startActivity returns; if it throws, waiting stays false.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.value)))
            waiting.value = true
        }
        is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_LONG).show()
    }
}
