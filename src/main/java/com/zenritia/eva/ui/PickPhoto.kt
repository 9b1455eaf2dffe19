/*
 * Reads the picked image as JPEG on the IO dispatcher, uploads it with the caption, and on failure
 * clears the waiting state and shows a toast.
 */
package com.zenritia.eva.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.ChatLine
import com.zenritia.eva.net.Conversation
import com.zenritia.eva.net.Now
import com.zenritia.eva.notify.Photos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(
    context: Context,
    uri: Uri,
    token: String,
    caption: String,
    waitingSince: MutableState<Double?>,
    open: String,
    lines: MutableState<List<ChatLine>>,
    convos: MutableState<List<Conversation>>,
    now: MutableState<Now?>,
) {
    val jpeg = withContext(Dispatchers.IO) { Photos.jpeg(context, uri) }
    // No upload is attempted when the picked image could not be read.
    val sent = jpeg?.let { Api.sendPhoto(token, it, caption) }
    // sent is null when the image couldn't be read, so that case also counts as failure.
    if (sent !is ApiResult.Ok) {
        setWaitingSince(waitingSince, null)
        // Only a null or non-Err result gets the fallback text.
        val failed = sent as? ApiResult.Err
        Toast.makeText(context, failed?.message ?: "Couldn't read that photo.",
            Toast.LENGTH_SHORT).show()
    }
    // Runs after success and failure alike, so the lists always refresh.
    load(token, open, waitingSince, lines, convos, now)
}
