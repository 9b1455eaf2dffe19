package com.zenritia.eva.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Asks the server for the Google authorize URL and opens it in the browser; waiting flips so
 *  the screen knows a connection is pending. */
internal suspend fun googleConnectLaunch(
    token: String,
    context: Context,
    waiting: MutableState<Boolean>,
) {
    // Same flow as aic connect: error shown as a long toast, nothing opened.
    when (val r = Api.googleConnectUrl(token)) {
        is ApiResult.Ok -> {
            // Waiting flips only after the browser is launched; an exception from startActivity
            // leaves it false.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.value)))
            waiting.value = true
        }
        is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_LONG).show()
    }
}

/** Opens the Google authorize URL; null when it opened, else the server's message. */
internal suspend fun connectGoogle(context: Context, token: String): String? =
    when (val r = Api.googleConnectUrl(token)) {
        is ApiResult.Ok -> {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.value)))
            null
        }
        is ApiResult.Err -> r.message
    }
