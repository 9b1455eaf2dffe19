package com.zenritia.eva.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ThreadView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun ConversationScreen(
    token: String,
    profile: Profile,
    key: String,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = profile.assistantName
    var view by remember { mutableStateOf<ThreadView?>(null) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    val list = rememberLazyListState()

    suspend fun load() {
        // A failed fetch is dropped and the previous view stays on screen. The five-second poll
        // tries again.
        runCatching { Api.thread(token, key) }.onSuccess { view = it }
    }

    fun askNyla(text: String) {
        // This does nothing until the thread has loaded. A successful reply replaces the current
        // draft rather than sending it.
        val thread = view ?: return
        scope.launch {
            runCatching { Api.ask(token, thread, text) }
                .onSuccess { draft = it }
                .onFailure {
                    Toast.makeText(context, "$me could not help with that", Toast.LENGTH_SHORT).show()
                }
        }
    }

    fun send(text: String) {
        // This is set before the launch and cleared after either outcome. Until then the send
        // button stays disabled, which blocks double sends of the same draft.
        sending = true
        scope.launch {
            runCatching { Api.send(token, key, text) }
                .onSuccess {
                    // The draft is cleared only on success, so text that failed to send stays in
                    // the field for a retry.
                    draft = ""
                    // Reloading right away shows the sent message without waiting up to five
                    // seconds for the next poll.
                    load()
                }
                .onFailure {
                    Toast.makeText(context, it.message ?: "Not sent", Toast.LENGTH_SHORT).show()
                }
            sending = false
        }
    }

    // Clear this thread's notification, mark it seen, then poll it every five seconds.
    LaunchedEffect(key) {
        // The thread's notification is cancelled by the id key.hashCode(), so whatever posts it
        // must use that same id or it will stay visible.
        NotificationManagerCompat.from(context).cancel(key.hashCode())
        Api.seen(token, key)
        // This loop runs until the effect leaves composition or key changes. A new key cancels it
        // and starts again with a fresh cancel and seen call.
        while (true) {
            load()
            delay(5_000)
        }
    }
    // Keep the newest message in view whenever the count changes.
    LaunchedEffect(view?.messages?.size) {
        // This reruns only when the message count changes. A poll that returns the same number of
        // messages leaves the scroll position alone.
        val n = view?.messages?.size ?: 0
        // The list holds a top spacer, n messages and a bottom spacer, so index n + 1 is the last
        // item. With 3 messages the indices run 0 to 4, and this scrolls to 4, the bottom spacer.
        if (n > 0) list.scrollToItem(n + 1)
    }

    val v = view
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackBar(onBack)
            Initials(v?.label ?: "")
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = v?.label ?: "",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = listOfNotNull(v?.app, v?.number?.ifBlank { null }).joinToString(" \u00b7 "),
                    color = muted,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The dial button appears only for a non-blank number. ACTION_DIAL opens the dialer
            // with the number filled in and does not place the call.
            if (!v?.number.isNullOrBlank()) {
                IconButton(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v?.number)))
                    },
                ) {
                    Icon(Icons.Outlined.Call, "Call")
                }
            }
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Outlined.MoreVert, "More")
                }
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    DropdownMenuItem(
                        text = { Text("Same person as\u2026") },
                        onClick = {
                            menu = false
                            picking = true
                        },
                    )
                }
            }
        }
        // The picker needs the loaded label, so it stays hidden until the view exists even if
        // picking is true.
        if (picking && v != null) {
            SamePersonPicker(
                token,
                key,
                v.label,
                { picking = false },
                { other ->
                    picking = false
                    scope.launch {
                        // On success this thread's key is handed to onOpen. On failure the server
                        // message is shown, or a fallback if it has none.
                        runCatching { Api.samePerson(token, key, other) }
                            .onSuccess { onOpen(key) }
                            .onFailure {
                                Toast.makeText(context, it.message ?: "Could not link", Toast.LENGTH_SHORT).show()
                            }
                    }
                },
            )
        }
        HorizontalDivider(color = line)
        // The brief row shows only when the brief text is not blank.
        if (v != null && v.brief.isNotBlank()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(mint)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    null,
                    Modifier
                        .size(16.dp)
                        .padding(top = 2.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = v.brief,
                    color = ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Box(Modifier.weight(1f)) {
            if (v == null) {
                Text(
                    text = "Loading",
                    modifier = Modifier.align(Alignment.Center),
                    color = muted,
                )
            } else {
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 14.dp),
                    state = list,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    item { Spacer(Modifier.height(8.dp)) }
                    // Items are keyed by position. Messages appended at the end keep the keys of
                    // the earlier rows.
                    itemsIndexed(v.messages, key = { i, _ -> i }) { _, line ->
                        ChatBubble(line, token, me)
                    }
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
        if (v != null && v.suggestions.isNotEmpty()) {
            Text(
                text = "Ready to send",
                modifier = Modifier.padding(start = 16.dp, top = 6.dp),
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (s in v.suggestions) {
                    Text(
                        text = s,
                        modifier = Modifier
                            .widthIn(max = 260.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(mint)
                            .clickable { draft = s }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = accent,
                        maxLines = 3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        HorizontalDivider(color = line)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is enabled only for a non-blank draft, because the draft text is what gets sent
            // to Api.ask.
            IconButton(
                onClick = { askNyla(draft) },
                enabled = draft.isNotBlank(),
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    "Ask $me about this",
                    tint = if (draft.isNotBlank()) accent else line,
                )
            }
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(if (v != null) "Text ${v.label}" else "Message") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 5,
                shape = RoundedCornerShape(24.dp),
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (draft.isNotBlank() && !sending) accent else line)
                    .clickable(enabled = draft.isNotBlank() && !sending) { send(draft) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.Send,
                    "Send",
                    Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
