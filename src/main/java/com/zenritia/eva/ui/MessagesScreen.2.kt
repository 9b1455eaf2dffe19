package com.zenritia.eva.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.InboxItem
import com.zenritia.eva.net.WaitingView
import com.zenritia.eva.notify.MessageListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun InboxList(
    token: String,
    profile: Profile,
    onOpen: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var nyla by remember { mutableStateOf<InboxItem?>(null) }
    var convs by remember { mutableStateOf<List<InboxItem>?>(null) }
    var waiting by remember { mutableStateOf<WaitingView?>(null) }
    var showWaiting by remember { mutableStateOf(false) }

    // Poll the inbox and the waiting list every 6s.
    LaunchedEffect(Unit) {
        // The loop ends only when this composable leaves composition, since delay() is where
        // cancellation lands. A failed call keeps the previous values, and the token is the one
        // captured when the effect first ran.
        while (true) {
            (Api.inbox(token) as? ApiResult.Ok)?.value?.let { v ->
                nyla = v.nyla; convs = v.conversations
            }
            (Api.waiting(token) as? ApiResult.Ok)?.value?.let { waiting = it }
            delay(6_000)
        }
    }
    val context = LocalContext.current

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Messages", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium)
            // convs is null until the first successful poll, so the button stays hidden while
            // loading.
            if (convs?.any { it.unread } == true) {
                // Clear the unread dots locally and in the background.
                TextButton(onClick = {
                    convs = convs?.map { it.copy(unread = false) }
                    NotificationManagerCompat.from(context).cancelAll()
                    MessageListener.getInstance()?.clearTexting()
                    scope.launch { Api.markAllRead(token) }
                    Toast.makeText(context, "All marked read", Toast.LENGTH_SHORT).show()
                }) { Text("Mark all read") }
            }
        }

        // Filter chips: every conversation, or only what is waiting on you.
        val owedCount = (waiting?.waiting?.size ?: 0) + (waiting?.promises?.size ?: 0)
        Row(
            Modifier.padding(start = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Chip("All", selected = !showWaiting, onClick = { showWaiting = false })
            // owedCount counts waiting items plus promises, so 2 waiting and 1 promise read
            // "Waiting on you · 3". It is 0 before the first load.
            Chip(
                label = if (owedCount > 0) "Waiting on you · $owedCount" else "Waiting on you",
                selected = showWaiting,
                onClick = { showWaiting = true },
            )
        }

        if (showWaiting) {
            WaitingList(
                token,
                waiting,
                onOpen,
                {
                    // This reloads right away instead of waiting up to 6s for the next poll.
                    scope.launch {
                        (Api.waiting(token) as? ApiResult.Ok)?.value?.let { waiting = it }
                    }
                },
                { key ->
                    // Optimistic local remove, sync in background.
                    waiting = waiting?.let { w -> w.copy(waiting = w.waiting.filterNot { it.key == key }) }
                    // The request's result is ignored. The next poll replaces waiting with the
                    // server's list either way.
                    scope.launch {
                        Api.waitingResolve(token, listOf(key))
                    }
                },
            )
        } else {
            // This is a local copy so the null checks below can smart-cast the delegated state.
            val list = convs
            LazyColumn(Modifier.fillMaxSize()) {
                // Nyla's row sits above the list and shows even while conversations are loading.
                nyla?.let { item(key = "nyla") { NylaItem(it, profile, onOpen) } }
                if (list == null) item {
                    Text("Loading…", modifier = Modifier.padding(20.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (list.isEmpty()) item {
                    Text("No conversations yet. Talk to Nyla on the Talk tab to get started.",
                        modifier = Modifier.padding(20.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // LazyColumn keys must be unique, so no conversation key may repeat or equal
                // "nyla".
                items(list ?: emptyList(), key = { it.key }) {
                    SwipeReveal(
                        favorite = it.favorite,
                        unread = it.unread,
                        onAction = {
                            // Optimistic local update, sync in background.
                            convs = convs?.map { c ->
                                when {
                                    // Each swipe moves one step through a cycle: favorite becomes
                                    // unfavorited, unread becomes read, and anything else becomes
                                    // a favorite.
                                    c.key != it.key -> c
                                    it.favorite -> c.copy(favorite = false)
                                    c.unread -> c.copy(unread = false)
                                    else -> c.copy(favorite = true)
                                }
                            }
                            scope.launch {
                                // This reads convs after the local update above, so it sees the
                                // new state. The next poll overwrites local state with the
                                // server's.
                                val target = convs?.firstOrNull { c -> c.key == it.key }
                                if (target?.favorite == true) Api.setConversationFavorite(token, it.key, true)
                                else if (target?.unread == false) Api.markConversationUnread(token, it.key)
                            }
                        },
                    ) { ConversationRow(it, profile, onOpen) }
                }
            }
        }
    }
}
