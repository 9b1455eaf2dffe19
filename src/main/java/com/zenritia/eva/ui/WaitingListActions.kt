package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.InboxItem
import com.zenritia.eva.net.OwedReply
import com.zenritia.eva.net.PromiseItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Waiting-screen row actions: the list key of a promise, opening it,
 *  and marking it done. */
fun promiseKey(p: PromiseItem): String = "p" + p.id

fun openPromiseAction(onOpen: (String) -> Unit, p: PromiseItem): () -> Unit = { onOpen(p.key) }

/**
 * onChanged runs inside the launched coroutine only after setPromise returns; if that call throws,
 * onChanged is skipped and the list is not refreshed.
 */
fun promiseDoneAction(
    scope: CoroutineScope, token: String, p: PromiseItem, onChanged: () -> Unit
): () -> Unit = { scope.launch { Api.setPromise(token, p.id, "done"); onChanged() } }

/** Sets the promise's status, then lets the list reload. */
fun resolveSend(scope: CoroutineScope, token: String, p: PromiseItem, status: String, onChanged: () -> Unit) {
    scope.launch { Api.setPromise(token, p.id, status); onChanged() }
}

/** An end-to-start swipe archives the reply; the row springs back and the list update removes it. */
@OptIn(ExperimentalMaterial3Api::class)
fun archiveOnSwipe(onArchive: (OwedReply) -> Unit, w: OwedReply): (SwipeToDismissBoxValue) -> Boolean = {
    if (it == SwipeToDismissBoxValue.EndToStart) onArchive(w)
    false
}

/** "Archive" behind a reply while it is swiped. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeBackground(state: SwipeToDismissBoxState) {
    if (state.dismissDirection == SwipeToDismissBoxValue.Settled) return
    Row(Modifier.fillMaxSize().background(soft).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically) {
        Text("Archive", color = accent, style = MaterialTheme.typography.labelLarge)
    }
}

/** A reply owed, as an inbox row with how long it has waited. */
@Composable
fun WaitingRow(w: OwedReply, onOpen: (OwedReply) -> Unit) {
    Box(Modifier.background(Color.White)) {
        InboxRow(InboxItem(w.key, w.label, w.app, w.preview, w.since, !w.seen, w.brief, w.ready), false, "",
            waitingSince = w.since, waitingCount = w.count) { onOpen(w) }
    }
}
