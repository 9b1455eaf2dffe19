package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.ChatLine
import com.zenritia.eva.net.ThreadView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- state accessors and loaders ----

private fun viewOf(view: MutableState<ThreadView?>): ThreadView? = view.value
private fun setView(view: MutableState<ThreadView?>, value: ThreadView) { view.value = value }
private fun draftOf(draft: MutableState<String>): String = draft.value
private fun setDraft(draft: MutableState<String>, value: String) { draft.value = value }
private fun isSending(sending: MutableState<Boolean>): Boolean = sending.value
private fun setSending(sending: MutableState<Boolean>, value: Boolean) { sending.value = value }
private fun isMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value
private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
private fun isPicking(picking: MutableState<Boolean>): Boolean = picking.value
private fun setPicking(picking: MutableState<Boolean>, value: Boolean) { picking.value = value }

/** Fetches the thread and stores it in [view] when the call succeeds with a value. */
private suspend fun loadThread(
    token: String,
    key: String,
    view: MutableState<ThreadView?>,
) {
    val r = Api.thread(token, key)
    // A failed call or a null value leaves the current view as it is, so an optimistic line stays
    // shown until a later load succeeds.
    if (r is ApiResult.Ok) r.value?.let { setView(view, it) }
}

/**
 * Sends a reply on this thread: shows it at once, works out how it was sent,
 * reports that outcome, then reloads the thread.
 */
private fun sendReply(
    scope: CoroutineScope,
    view: MutableState<ThreadView?>,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
    token: String,
    context: Context,
    key: String,
    text: String,
) {
    val v = viewOf(view) ?: return
    val body = text.trim()
    // Blank text or a send already in flight returns with the draft untouched. The flag is set
    // before launching so a second tap cannot start another send.
    if (body.isEmpty() || isSending(sending)) return
    setSending(sending, true)
    setDraft(draft, "")

    // Show it the instant it is tapped, like a messenger; the reload reconciles it.
    val now = System.currentTimeMillis() / 1000.0
    setView(view, v.copy(
        messages = v.messages + ChatLine(
            who = "me", kind = "sms_out", text = body, ts = now,
        )
    ))

    scope.launch {
        // Gets the snapshot taken before the optimistic line was added.
        val via = withContext(Dispatchers.IO) { sendHow(context, v, body) }
        // Report the real outcome of the send, including a failure.
        Api.replyResult(token, v.row, via, body)
        if (via == "failed") {
            Toast.makeText(
                context,
                "Couldn't send that. Open the conversation in your texting app.",
                Toast.LENGTH_LONG,
            ).show()
        }
        // Cleared only after the outcome is reported, but before the reload, so a slow reload does
        // not block the next reply.
        setSending(sending, false)
        // The server's copy replaces the optimistic line.
        loadThread(token, key, view)
    }
}

/** Hands her a question about this thread; her answer arrives in her chat. */
private fun askNyla(
    scope: CoroutineScope,
    view: MutableState<ThreadView?>,
    draft: MutableState<String>,
    token: String,
    context: Context,
    me: String,
    text: String,
) {
    val v = viewOf(view) ?: return
    val body = text.trim()
    if (body.isEmpty()) return
    setDraft(draft, "")
    scope.launch {
        Api.sendMessage(token, "About my conversation with ${v.label}: $body")
        Toast.makeText(context, "Sent to $me. Her answer is in her chat.", Toast.LENGTH_SHORT).show()
    }
}
