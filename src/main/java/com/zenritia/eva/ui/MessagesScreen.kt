/*
 * Builds the Messages tab in Compose: an inbox of conversations, a filter for threads and promises
 * waiting on the user, a per-contact conversation view, and the assistant's own chat.
 * MessagesScreen holds the single navigation value, the open key, and swaps between InboxList,
 * ConversationScreen and ChatScreen. Each of those three polls Api in a LaunchedEffect loop that
 * ends when it leaves composition. Several actions change local state first and then call Api in a
 * coroutine, so the next poll brings the screen back in line with the server. The conversation and
 * chat screens keep their state in MutableState holders, so top-level helpers such as sendReply,
 * askNyla, load and answer can read and write it from outside the composables.
 */
package com.zenritia.eva.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.ChatLine
import com.zenritia.eva.net.Conversation
import com.zenritia.eva.net.InboxItem
import com.zenritia.eva.net.Now
import com.zenritia.eva.net.ThreadView
import com.zenritia.eva.net.WaitingView
import com.zenritia.eva.notify.MessageListener
import com.zenritia.eva.notify.Replies
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Messages tab. Opens on the inbox; tapping a row opens that conversation
 *  ("nyla" opens the ChatScreen, anyone else the ConversationScreen); back returns to the inbox. */
@Composable
fun MessagesScreen(token: String, profile: Profile) {
    var open by remember { mutableStateOf<String?>(null) }   // null = inbox

    // OpenThread can ask for a specific conversation — jump into it and clear the request.
    val asked = OpenThread.key
    // Keyed on the requested key, so the effect reruns only when a different request appears;
    // clearing the holder after switching means the same request is acted on only once.
    LaunchedEffect(asked) { if (asked != null) { open = asked; OpenThread.key = null } }

    // Copied into a local val so every branch below compares the same value.
    val key = open
    if (key == null) {
        InboxList(token, profile, onOpen = { open = it })
    } else if (key == "nyla") {
        // While a thread is open, system back is intercepted and returns to the inbox instead of
        // leaving the tab; in the inbox no handler is installed here, so back goes to whatever
        // handles it next.
        BackHandler { open = null }
        // showTyping is false because opening from the inbox does not follow a message just sent,
        // so the chat starts without the typing row.
        ChatScreen(token, profile, showTyping = false, onBack = { open = null })
    } else {
        BackHandler { open = null }
        // onOpen lets the conversation set the open key itself, which it does after linking two
        // threads.
        ConversationScreen(token, profile, key, onOpen = { open = it }, onBack = { open = null })
    }
}

/**
 * Back arrow placed at the start of a screen's top row; the callers here pass callbacks that set
 * the open key to null.
 */
@Composable
private fun BackBar(onBack: () -> Unit) {
    IconButton(onClick = onBack,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp)) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
}

/**
 * Inbox body: a header with a bulk mark-read action, two filter chips, then either the waiting
 * list or the conversation list under the assistant's row. nyla, convs and waiting start null so
 * the first frame can show Loading; successful polls replace them, and failed calls leave the last
 * values in place.
 */
@Composable
private fun InboxList(
    token: String,
    profile: Profile,
    onOpen: (String) -> Unit,
) {
    // Scope tied to this composable; Api calls launched on it are cancelled when the inbox leaves
    // composition.
    val scope = rememberCoroutineScope()
    var nyla by remember { mutableStateOf<InboxItem?>(null) }
    var convs by remember { mutableStateOf<List<InboxItem>?>(null) }
    var waiting by remember { mutableStateOf<WaitingView?>(null) }
    var showWaiting by remember { mutableStateOf(false) }

    // Poll the inbox and the waiting list every 6s.
    LaunchedEffect(Unit) {
        // Each pass fetches inbox and waiting independently, so one failing does not stop the
        // other from updating; the loop ends only when the effect is cancelled.
        while (true) {
            (Api.inbox(token) as? ApiResult.Ok)?.value?.let { v ->
                nyla = v.nyla; convs = v.conversations
            }
            (Api.waiting(token) as? ApiResult.Ok)?.value?.let { waiting = it }
            // The delay follows both calls, so the real period is 6 s plus the time the two
            // requests take.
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
            // The button appears only while at least one conversation is unread; convs being null
            // before the first load counts as none.
            if (convs?.any { it.unread } == true) {
                // Clear the unread dots locally and in the background.
                TextButton(onClick = {
                    convs = convs?.map { it.copy(unread = false) }
                    NotificationManagerCompat.from(context).cancelAll()
                    MessageListener.getInstance()?.clearTexting()
                    scope.launch { Api.readAll(token) }
                    Toast.makeText(context, "All marked read", Toast.LENGTH_SHORT).show()
                }) { Text("Mark all read") }
            }
        }

        // Filter chips: every conversation, or only what is waiting on you.
        val owedCount = (waiting?.waiting?.size ?: 0) + (waiting?.promises?.size ?: 0)
        // owedCount adds open waiting threads and open promises, e.g. 2 waiting plus 1 promise
        // shows "Waiting on you · 3"; with none, or before the first load, the count is left off.
        Row(
            Modifier.padding(start = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both chips toggle one flag; switching views makes no request, since the poll already
            // keeps both lists current.
            Chip("All", selected = !showWaiting, onClick = { showWaiting = false })
            Chip(
                label = if (owedCount > 0) "Waiting on you · $owedCount" else "Waiting on you",
                selected = showWaiting,
                onClick = { showWaiting = true },
            )
        }

        if (showWaiting) {
            // The fourth argument refetches the waiting view at once instead of waiting for the
            // next poll; the fifth archives a thread by key.
            WaitingList(
                token,
                waiting,
                onOpen,
                {
                    // This refetch runs alongside the 6-second poll; whichever result lands last
                    // simply replaces waiting.
                    scope.launch {
                        (Api.waiting(token) as? ApiResult.Ok)?.value?.let { waiting = it }
                    }
                },
                { key ->
                    // Optimistic local remove, sync in background.
                    waiting = waiting?.let { w -> w.copy(waiting = w.waiting.filterNot { it.key == key }) }
                    // Only the waiting entries are filtered; promises are left as they are, and
                    // the next successful poll replaces both with the server's view, so a thread
                    // stays gone once the server has closed it.
                    scope.launch {
                        Api.closeThread(token, key)
                    }
                },
            )
        } else {
            // Copied to a local val so the null and empty checks and the items call below all see
            // the same list.
            val list = convs
            LazyColumn(Modifier.fillMaxSize()) {
                // The assistant's row, when present, is pinned first with the fixed key "nyla" and
                // opens her chat rather than a contact thread; it has no swipe action.
                nyla?.let { item(key = "nyla") { InboxRow(it, true, profile.assistantName) { onOpen("nyla") } } }
                // Loading shows only before the first successful inbox poll; the assistant row is
                // absent then too, since both are set by the same successful result.
                if (list == null) item {
                    Text("Loading…", modifier = Modifier.padding(20.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (list.isEmpty()) item {
                    Text("No conversations yet. Talk to Nyla on the Talk tab to get started.",
                        modifier = Modifier.padding(20.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Rows are keyed by conversation key so swipe state and scroll position follow a
                // conversation when the list reorders between polls.
                items(list ?: emptyList(), key = { it.key }) {
                    SwipeReveal(
                        favorite = it.favorite,
                        unread = it.unread,
                        onAction = {
                            // Optimistic local update, sync in background.
                            convs = convs?.map { c ->
                                when {
                                    // The branches use the captured row's favorite flag but the
                                    // current row's unread flag; precedence is unfavorite, then
                                    // mark read, then favorite, matching the label SwipeReveal
                                    // shows.
                                    c.key != it.key -> c
                                    it.favorite -> c.copy(favorite = false)
                                    c.unread -> c.copy(unread = false)
                                    else -> c.copy(favorite = true)
                                }
                            }
                            scope.launch {
                                // Reads convs after the local update to pick the server call.
                                // Example: a read, non-favorite row becomes favorite, so favorite
                                // differs and setConversationFavorite(true) is sent; an unread,
                                // non-favorite row only loses unread, so favorite matches and seen
                                // is sent instead.
                                val target = convs?.firstOrNull { c -> c.key == it.key }
                                if (target != null && target.favorite != it.favorite) Api.setConversationFavorite(token, it.key, target.favorite)
                                else if (target?.unread == false) Api.seen(token, it.key)
                            }
                        },
                    ) { InboxRow(it, false, profile.assistantName) { onOpen(it.key) } }
                }
            }
        }
    }
}

/**
 * Pill-shaped toggle label: selected chips get white text on the accent fill, others ink on the
 * soft fill. ChatScreen also uses it for Yes/No, where selected only picks the colour.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (selected) Color.White else ink, style = MaterialTheme.typography.labelLarge,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent else soft)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * Shows the waiting view in two sections, promises first, then threads waiting on a reply. A null
 * view shows Loading; the all-clear text appears only when both lists are empty, and a section is
 * left out when its own list is empty.
 */
@Composable
private fun WaitingList(
    token: String,
    view: WaitingView?,
    onOpen: (String) -> Unit,
    onChanged: () -> Unit,
    onArchive: (String) -> Unit,
) {
    // Passed along with the promise rows' arguments, so their work runs in a coroutine cancelled
    // with this list.
    val scope = rememberCoroutineScope()
    when {
        view == null -> Text("Loading", color = muted, modifier = Modifier.padding(24.dp))
        view.waiting.isEmpty() && view.promises.isEmpty() -> Text(
            "Nobody's waiting on you, and you've no promises open. Nice.",
            color = muted, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(24.dp),
        )
        else -> LazyColumn(Modifier.fillMaxSize()) {
            if (view.promises.isNotEmpty()) {
                item { Section("You promised") }
                // Keys must be unique across the whole list. promiseKey gives "p" plus the
                // promise's id.
                items(view.promises.size, WaitingListKey1(::promiseKey, view.promises)) { i -> WaitingListItem(view.promises, { onOpen(it.key) }, scope, token, onChanged)(this, i) }
            }
            if (view.waiting.isNotEmpty()) {
                item { Section("Waiting on your reply") }
                // Each row is keyed by its conversation's key.
                items(view.waiting.size, { view.waiting[it].key }, itemContent = WaitingListItem(view.waiting, { onArchive(it.key) }, { onOpen(it.key) }))
            }
        }
    }
}

/**
 * Small, muted, uppercased header that splits list sections, e.g. "You promised" renders as YOU
 * PROMISED.
 */
@Composable
fun Section(title: String) = Text(
    title.uppercase(), color = muted, style = MaterialTheme.typography.labelSmall,
    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
)

// since is in epoch seconds
private fun waitedFor(since: Double): String {
    // Minutes since since, truncated and floored at 0 so a timestamp slightly in the future shows
    // "0 min". Under an hour shows minutes, under 48 hours whole hours, and beyond that whole
    // days; e.g. 150 minutes gives "2 h", 2,879 gives "47 h", 2,880 gives "2 days".
    val mins = (((System.currentTimeMillis() / 1000.0) - since) / 60).toLong().coerceAtLeast(0)
    return when {
        mins < 60 -> "$mins min"
        mins < 60 * 48 -> "${mins / 60} h"
        else -> "${mins / 1440} days"
    }
}

// at is in epoch seconds
fun dueOf(at: Double): String {
    // Seconds are scaled to milliseconds before toLong, so fractions of a second are kept down to
    // the millisecond, then placed in the device's zone.
    val t = Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
    // The clock text is lowercased, so "9:05 AM" reads "9:05 am".
    val clock = t.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase()
    val date = t.toLocalDate()
    // Each branch compares against a fresh LocalDate.now() in the same system zone as t. A due
    // time tomorrow at 09:05 gives "tomorrow 9:05 am"; a day further out gives the weekday, month
    // abbreviation and day before the clock.
    return when (date) {
        LocalDate.now() -> "today $clock"
        LocalDate.now().plusDays(1) -> "tomorrow $clock"
        LocalDate.now().minusDays(1) -> "yesterday $clock"
        else -> "${t.format(DateTimeFormatter.ofPattern("EEE MMM d"))} $clock"
    }
}

// Draws one inbox entry with its avatar, label, preview, waiting or time text,
// and reply-ready hint.
@Composable
internal fun InboxRow(
    c: InboxItem,
    isNyla: Boolean,
    me: String,
    waitingSince: Double = 0.0,
    waitingCount: Int = 0,
    onClick: () -> Unit,
) {
    // The whole row is one click target; the inner texts have no handlers of their own.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The assistant's row uses NylaAvatar with her configured name; contacts get Initials from
        // their label.
        if (isNyla) NylaAvatar(me, 44.dp) else Initials(c.label)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Name, then the source app as a small muted tag right beside it.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, false) lets a long name shrink and ellipsize without filling the
                    // row, so the app tag sits right beside a short name instead of being pushed
                    // to the far end.
                    Text(
                        c.label,
                        fontWeight = if (c.unread) FontWeight.Bold else FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false),
                    )
                    // The app tag is skipped for the assistant, for a blank app and for "SMS", so
                    // only other sources get labelled.
                    if (!isNyla && c.app.isNotBlank() && c.app != "SMS") {
                        Spacer(Modifier.width(6.dp))
                        Text(c.app, color = muted,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1)
                    }
                }
                // Waiting on you beats the timestamp.
                if (waitingSince > 0.0) {
                    // waitingSince defaults to 0.0, so rows from InboxList take the timestamp
                    // branch; a caller passing a start two hours ago and a count of 3 gets
                    // "waiting 2 h · 3 msgs", and a count of 1 leaves the message count off.
                    val how = waitedFor(waitingSince)
                    Text(
                        "waiting $how" + if (waitingCount > 1) " · $waitingCount msgs" else "",
                        style = MaterialTheme.typography.labelSmall, color = accent,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                } else if (c.at > 0) {
                    // An at of 0 or less means no time is known and nothing is shown; the time is
                    // accented while the row is unread.
                    Text(whenOf(c.at),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (c.unread) accent else muted,
                        modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Line 2: the contact's last message.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    c.preview, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (c.unread) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (c.unread) ink else muted, modifier = Modifier.weight(1f),
                )
                // Unread rows add a small accent dot after the preview, besides the bold name and
                // semibold preview.
                if (c.unread) {
                    Box(
                        Modifier.padding(start = 8.dp).size(9.dp)
                            .background(accent, CircleShape)
                    )
                }
            }
            // Line 3: Nyla's brief on the conversation.
            if (c.brief.isNotBlank() || c.ready) {
                // The third line appears when there is a brief or a prepared reply; a ready reply
                // with a blank brief shows only the icon and the badge.
                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AutoAwesome, contentDescription = null,
                        tint = accent, modifier = Modifier.size(12.dp))
                    Spacer(Modifier.width(4.dp))
                    // Badge for a reply Nyla has already written.
                    if (c.ready) {
                        Text(
                            "Reply ready", color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(accent)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        c.brief, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall, color = accent,
                    )
                }
            }
        }
    }
}

// Avatar with up to two initials on a background tinted from the name's hash.
@Composable
internal fun Initials(name: String) {
    // Splits on spaces, hyphens and tildes, keeps parts that start with a letter, and takes the
    // first letter of up to two of them; e.g. "blue sky crew" gives "BS", and "+1 555" has no
    // letter-led part, so it falls back to "#".
    val letters = name.split(" ", "-", "~").filter { it.firstOrNull()?.isLetter() == true }
        .take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "#" }
    // Masking the sign bit makes the hash non-negative before the modulo, giving a hue from 0 to
    // 359; the same name always gets the same hue, so a contact keeps its tint across screens.
    val hue = (name.hashCode() and 0x7fffffff) % 360
    Box(
        Modifier.size(44.dp).clip(CircleShape)
            .background(Color.hsl(hue.toFloat(), .45f, .88f)),
        contentAlignment = Alignment.Center,
    ) {
        // The letters use the same hue, more saturated and much darker than the 0.88-lightness
        // background, so they stand out on every tint.
        Text(
            letters,
            color = Color.hsl(hue.toFloat(), .5f, .3f),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

// Formats a time in epoch seconds as a clock time today, "Yesterday", or a short date.
private fun whenOf(at: Double): String {
    // Today gives a lowercase clock such as "3:07 pm", the previous calendar day gives
    // "Yesterday", and any other day, older or later, gives a month abbreviation and day.
    val t = Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
    val date = t.toLocalDate()
    return when (date) {
        LocalDate.now() -> t.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase(Locale.ROOT)
        LocalDate.now().minusDays(1) -> "Yesterday"
        else -> t.format(DateTimeFormatter.ofPattern("MMM d"))
    }
}

/**
 * One contact thread: a header with call and link actions, the brief, the messages, suggested
 * replies, and a composer that either sends the draft or forwards it to the assistant. view, draft
 * and sending are MutableState objects read through delegates here and also handed to loadThread,
 * sendReply and askNyla.
 */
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
    val viewState = remember { mutableStateOf<ThreadView?>(null) }
    var view by viewState
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    var menu by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // List state shared with the auto-scroll effect below.
    val list = rememberLazyListState()

    // Clear this thread's notification, mark it seen, then poll it every five seconds.
    LaunchedEffect(key) {
        // Cancels the notification whose id is the key's hash code. The effect restarts if key
        // changes, repeating the cancel and the seen call for the new thread.
        NotificationManagerCompat.from(context).cancel(key.hashCode())
        // seen finishes before the first load starts, because both run in sequence in the same
        // coroutine.
        Api.seen(token, key)
        while (true) {
            // loadThread replaces view only on success, so the screen keeps the last good thread
            // through failed polls.
            loadThread(token, key, viewState)
            delay(5_000)
        }
    }
    // Keep the newest message in view whenever the count changes.
    LaunchedEffect(view?.messages?.size) {
        // Index 0 is the top spacer and messages fill 1..n, so item n + 1 is the bottom spacer;
        // scrolling there brings the last message fully into view.
        val n = view?.messages?.size ?: 0
        if (n > 0) list.scrollToItem(n + 1)
    }

    // Snapshot of view for this composition, so every header and body check below uses the same
    // thread object.
    val v = view
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackBar(onBack)
            // Before the first load the empty label makes Initials show "#".
            Initials(v?.label ?: "")
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = v?.label ?: "",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Joins app and number with a middle dot and drops a blank number, so an app "SMS"
                // with no number shows just "SMS"; a null app before loading is dropped too.
                Text(
                    text = listOfNotNull(v?.app, v?.number?.ifBlank { null }).joinToString(" \u00b7 "),
                    color = muted,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The call button needs a non-blank number; ACTION_DIAL opens the dialer with the
            // number filled in, without placing the call.
            if (!v?.number.isNullOrBlank()) {
                IconButton(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.number)))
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
        // The picker needs the loaded label, so it waits for v even after picking is set.
        if (picking && v != null) {
            SamePersonPicker(
                token,
                key,
                v.label,
                { picking = false },
                { other ->
                    picking = false
                    scope.launch {
                        // An Err result is turned into an exception with error(), so thrown
                        // failures and server errors share the onFailure toast; any other result
                        // counts as success and calls onOpen with this thread's key. The chosen
                        // thread is passed first, this one second.
                        runCatching { (Api.mergeThreads(token, other, key) as? ApiResult.Err)?.let { error(it.message) } }
                            .onSuccess { onOpen(key) }
                            .onFailure {
                                // Falls back to "Could not link" when the failure carries no
                                // message.
                                Toast.makeText(context, it.message ?: "Could not link", Toast.LENGTH_SHORT).show()
                            }
                    }
                },
            )
        }
        HorizontalDivider(color = line)
        // The brief strip appears only for a loaded thread with a non-blank brief.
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
            // Loading shows until the first successful loadThread; afterwards a failed poll does
            // not bring it back, because view is only ever set to a loaded thread.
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
                    // The top and bottom spacers count as list items, which the scroll effect
                    // above relies on.
                    item { Spacer(Modifier.height(8.dp)) }
                    // Messages are keyed by position; the optimistic line from sendReply is
                    // appended last, so it takes the next index and earlier items keep their keys
                    // when the reload arrives.
                    itemsIndexed(v.messages, key = { i, _ -> i }) { _, line ->
                        ThreadBubble(token, line, me)
                    }
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
        // Suggestions show only for a loaded thread that has some.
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
                // Tapping a suggestion replaces the draft instead of sending it, so it can be
                // edited before the send button is used.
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
            // to her in askNyla.
            IconButton(
                onClick = { askNyla(scope, viewState, draftState, token, context, me, draft) },
                enabled = draft.isNotBlank(),
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    "Ask $me about this",
                    tint = if (draft.isNotBlank()) accent else line,
                )
            }
            // The draft feeds both buttons: the sparkle forwards it to the assistant, the round
            // button sends it to the contact.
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
            // The circle is grey and ignores taps while the draft is blank or a send is in flight;
            // sendReply repeats both checks.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (draft.isNotBlank() && !sending) accent else line)
                    .clickable(enabled = draft.isNotBlank() && !sending) { sendReply(scope, viewState, sendingState, draftState, token, context, key, draft) },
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

// ---- state accessors and loaders ----

private fun viewOf(view: MutableState<ThreadView?>): ThreadView? = view.value
/**
 * These accessors read and write the MutableState holders handed over by the composables, so the
 * plain functions below can change screen state; the writes go through Compose state, so readers
 * recompose.
 */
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
    // Awaited in the caller's coroutine: the polling effect in ConversationScreen or the launch in
    // sendReply.
    val r = Api.thread(token, key)
    // A failed call leaves the current view as it is, so an optimistic line stays shown until a
    // later load succeeds.
    if (r is ApiResult.Ok) setView(view, r.value)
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
    // Without a loaded thread there is no row, number or label to send with, so the tap is ignored
    // and the draft kept.
    val v = viewOf(view) ?: return
    val body = text.trim()
    // The trim and the sending check stop blank text and double taps even if the button's own
    // checks are bypassed.
    if (body.isEmpty() || isSending(sending)) return
    setSending(sending, true)
    // The draft is cleared before any network work, so the composer empties as soon as the reply
    // is accepted.
    setDraft(draft, "")

    // Show it the instant it is tapped, like a messenger; the reload reconciles it.
    val now = System.currentTimeMillis() / 1000.0
    // Appends a local line with from "me" and kind "sms_out" stamped now; v is the thread before
    // this append, and it is that copy the coroutine below sends from.
    setView(view, v.copy(
        messages = v.messages + ChatLine(
            from = "me", kind = "sms_out", text = body, at = now,
        )
    ))

    scope.launch {
        // The send through the phone's texting app runs on the IO dispatcher; the returned string
        // names the route taken, and "failed" is the case handled below.
        val via = withContext(Dispatchers.IO) { sendHow(context, v, body) }
        // Report the real outcome of the send, including a failure.
        Api.replyResult(token, v.row, via, body)
        // Only "failed" gets a toast; any other route is treated as sent, and the server has been
        // told the outcome either way.
        if (via == "failed") {
            Toast.makeText(
                context,
                "Couldn't send that. Open the conversation in your texting app.",
                Toast.LENGTH_LONG,
            ).show()
        }
        // sending is cleared before the reload, so the button comes back even if the reload is
        // slow or fails.
        setSending(sending, false)
        // A successful reload replaces the optimistic line with the server's copy; a failed one
        // leaves the local line shown.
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
    // The loaded label is needed to name the contact in the question; without it nothing happens
    // and the draft stays.
    val v = viewOf(view) ?: return
    val body = text.trim()
    if (body.isEmpty()) return
    setDraft(draft, "")
    scope.launch {
        Api.sendMessage(token, "About my conversation with ${v.label}: $body")
        // The toast follows the call's return; the answer itself is left for the assistant's chat.
        Toast.makeText(context, "Sent to $me. Her answer is in her chat.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Dialog listing the other conversations so the user can mark this thread as the same person as
 * one of them; tapping a card calls onPick with its key, and there is no confirm button.
 */
@Composable
private fun SamePersonPicker(
    token: String,
    key: String,
    label: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    var others by remember { mutableStateOf<List<InboxItem>?>(null) }
    // Fetches the inbox once per key; a failed fetch becomes an empty list, so the dialog shows
    // the no-other-conversation text rather than Loading. The current thread is filtered out so it
    // cannot be picked against itself.
    LaunchedEffect(key) {
        others = (Api.inbox(token) as? ApiResult.Ok)?.value?.conversations
            ?.filter { it.key != key } ?: emptyList()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("$label is the same person as") },
        text = {
            when (val list = others) {
                null -> Text("Loading", color = muted)
                else -> if (list.isEmpty()) {
                    Text("There's no other conversation to join.", color = muted)
                } else {
                    // Height is capped at 380 dp so a long inbox scrolls inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                        items(list, key = { it.key }) { c ->
                            Card(
                                onClick = { onPick(c.key) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = soft),
                                elevation = CardDefaults.cardElevation(0.dp),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(c.label, color = ink, style = MaterialTheme.typography.titleMedium)
                                    Text(c.preview, color = muted, maxLines = 1,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

// Chat thread bubble composable and its clock helper.
@Composable
private fun ThreadBubble(token: String, m: ChatLine, me: String) {
    // Any sender other than "them" and "me" is drawn as a centred note prefixed with the
    // assistant's name instead of a bubble.
    if (m.from != "them" && m.from != "me") {
        // Note line: a centred, clipped status row instead of a chat bubble.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                Modifier
                    .widthIn(max = 320.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(mint)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome, null, Modifier.size(13.dp).padding(top = 2.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    val ctx = LocalContext.current
                    // A document link in the note is taken out of the text and shown as a DocCard
                    // under it.
                    val doc = DocLink.find(m.text)
                    var body = if (doc != null) DocLink.strip(m.text) else m.text
                    // Drop the "Say YES…/NO…" prompt line from the note body.
                    body = body.replace("Say YES to send it or NO to drop it.", "").trim()
                    // Long notes collapse to a few lines with a "More" toggle.
                    val long = body.length > 260 || body.count { it == '\n' } > 4
                    // Collapsed state is remembered per note; long means over 260 characters or
                    // more than four line breaks, so a 300-character note or one of six short
                    // lines starts clipped to five lines.
                    var expanded by remember { mutableStateOf(false) }
                    // Links.annotate marks links under the "url" tag that the click handler looks
                    // up.
                    val text = Links.annotate("$me: $body", accent)
                    // A tap on a link opens it; a tap elsewhere on a long note toggles it, so the
                    // whole text acts like the More button.
                    ClickableText(
                        text = text,
                        style = MaterialTheme.typography.labelMedium.copy(color = ink, textAlign = TextAlign.Start),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (long && !expanded) 5 else Int.MAX_VALUE,
                        onClick = { offset ->
                            val url = text.getStringAnnotations("url", offset, offset).firstOrNull()?.item
                            if (url != null) Links.open(ctx, url) else if (long) expanded = !expanded
                        },
                    )
                    if (long) Text(
                        if (expanded) "Less" else "More",
                        Modifier.padding(top = 2.dp).clickable { expanded = !expanded },
                        color = accent,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (doc != null) { Spacer(Modifier.height(4.dp)); DocCard(doc) }
                }
            }
        }
        // Notes return early, so the bubble code below only handles "them" and "me".
        return
    }
    // Own messages sit on the right with the accent fill and white text, theirs on the left with
    // the soft fill; one bottom corner is cut to 4 dp, its side chosen by mine.
    val mine = m.from == "me"
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 18.dp,
                        topEnd = 18.dp,
                        bottomEnd = if (mine) 18.dp else 4.dp,
                        bottomStart = if (mine) 4.dp else 18.dp,
                    )
                )
                .background(if (mine) accent else soft)
                .padding(horizontal = 14.dp, vertical = 9.dp)
        ) {
            // Photo and voice attachments found in the text are drawn first, one per id or name,
            // and then stripped, so only the remaining words go into the text block.
            PhotoLink.ids(m.text).forEach { id -> ChatPhoto(token, id); Spacer(Modifier.height(4.dp)) }
            AudioLink.names(m.text).forEach { n -> VoiceNote(token, n, mine); Spacer(Modifier.height(4.dp)) }
            val body = AudioLink.strip(PhotoLink.strip(m.text))
            // A message made only of attachments leaves an empty body and gets no text block, just
            // the media and the time.
            if (body.isNotEmpty()) {
                val ctx = LocalContext.current
                val text = Links.annotate(body, if (mine) Color.White else accent, false)
                ClickableText(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium.copy(color = if (mine) Color.White else ink),
                    onClick = { offset ->
                        text.getStringAnnotations("url", offset, offset).firstOrNull()?.let { Links.open(ctx, it.item) }
                    },
                )
            }
            // Every bubble ends with its time at the bottom right, dimmed to 70% white on own
            // messages.
            Text(
                clock(m.at),
                Modifier.align(Alignment.End),
                color = if (mine) Color.White.copy(alpha = 0.7f) else muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Formats epoch seconds as a lowercase clock in the device's zone, e.g. 15:07 local gives "3:07
 * pm"; Locale.ROOT keeps the lowercasing independent of the device language.
 */
private fun clock(at: Double): String {
    val z = Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
    return z.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase(Locale.ROOT)
}

/** Her chat: the lines, a typing row while her reply is awaited, Yes/No under her question, and the composer. */
@Composable
fun ChatScreen(token: String, profile: Profile, showTyping: Boolean, onBack: () -> Unit) {
    // lines, convos and now are filled by load; waitingSince holds the time of the last thing the
    // user sent and stays non-null until her reply arrives, driving both the typing row and the
    // faster poll.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = profile.assistantName
    val lines = remember { mutableStateOf<List<ChatLine>>(emptyList()) }
    val convos = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val now = remember { mutableStateOf<Now?>(null) }
    // With showTyping the wait starts when the screen is first composed, so a reply from her after
    // that moment ends it.
    val waitingSince = remember { mutableStateOf(if (showTyping) System.currentTimeMillis() / 1000.0 else null) }
    // Her chat is addressed by the fixed key "nyla", the same key MessagesScreen uses to choose
    // this screen.
    val open = "nyla"
    var draft by remember { mutableStateOf("") }
    val list = rememberLazyListState()

    LaunchedEffect(open) {
        while (true) {
            load(token, open, waitingSince, lines, convos, now)
            // Polls every 2 s while a reply is awaited and every 5 s otherwise; the delay is
            // chosen after each load, so a reply that ends the wait slows the very next pause.
            delay(if (waitingSince.value != null) 2_000 else 5_000)
        }
    }
    // With a spacer at index 0 the newest line sits at index size, so this scrolls to it whenever
    // the count changes.
    LaunchedEffect(lines.value.size) { if (lines.value.isNotEmpty()) list.scrollToItem(lines.value.size) }

    // GetContent gives null when the picker is cancelled; then nothing changes and the draft is
    // kept.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The draft becomes the caption; the local line reads "(photo pending)" followed by it,
        // trimmed so an empty caption leaves just "(photo pending)".
        val caption = draft.trim()
        draft = ""
        val at = System.currentTimeMillis() / 1000.0
        // The wait starts before the upload, so the typing row shows while pickPhoto runs.
        setWaitingSince(waitingSince, at)
        lines.value = lines.value + ChatLine("me", "photo", "(photo pending) $caption".trim(), at)
        // pickPhoto is handed the same state holders that load takes, along with the picked uri
        // and caption.
        scope.launch { pickPhoto(context, uri, token, caption, waitingSince, open, lines, convos, now) }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            BackBar(onBack)
            NylaAvatar(me, 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(me, style = MaterialTheme.typography.titleMedium)
                // The header shows her current activity only when her state is not "idle".
                now.value?.takeIf { it.state != "idle" }?.let {
                    Text(it.text, color = muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
        HorizontalDivider(color = line)
        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 14.dp), state = list,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item { Spacer(Modifier.height(8.dp)) }
            items(lines.value) { ThreadBubble(token, it, me) }
            // The typing row shows her activity text while her state is "working", otherwise a
            // generic typing line.
            if (waitingSince.value != null) item(key = "typing") {
                val n = now.value
                Text(if (n?.state == "working") n.text else "$me is typing…", color = muted,
                    style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(vertical = 6.dp))
            }
            val last = lines.value.lastOrNull()
            // Yes and No show only while the newest line is a question not from me; once anything
            // follows it the chips go away.
            if (last != null && last.from != "me" && last.kind == "question") item(key = "answer") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Yes answers true through answer, which then reloads the chat.
                    Chip("Yes", selected = true, onClick = { answer(scope, lines, token, open, waitingSince, convos, now, true) })
                    // The No handler is remembered per open key, so it is built once rather than
                    // on every recomposition.
                    Chip("No", selected = false, onClick = remember(open) { ChatAnswerAction(scope, lines, token, open, waitingSince, convos, now) })
                }
            }
        }
        HorizontalDivider(color = line)
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any image type may be picked.
            IconButton(onClick = { photo.launch("image/*") }) { Icon(Icons.Outlined.AttachFile, "Send a photo", tint = accent) }
            OutlinedTextField(
                value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Message $me") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 5, shape = RoundedCornerShape(24.dp),
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(if (draft.isNotBlank()) accent else line)
                    .clickable(enabled = draft.isNotBlank()) {
                        // The draft is cleared and the line appended before the request, and the
                        // wait starts from the same timestamp as that line.
                        val body = draft.trim()
                        draft = ""
                        val at = System.currentTimeMillis() / 1000.0
                        setWaitingSince(waitingSince, at)
                        lines.value = lines.value + ChatLine("me", "text", body, at)
                        scope.launch {
                            val sent = Api.sendMessage(token, body)
                            // On an error the wait is cancelled so the typing row does not linger,
                            // and the server's message is shown; the reload runs in both cases.
                            if (sent is ApiResult.Err) {
                                setWaitingSince(waitingSince, null)
                                Toast.makeText(context, sent.message, Toast.LENGTH_SHORT).show()
                            }
                            load(token, open, waitingSince, lines, convos, now)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Outlined.Send, "Send", Modifier.size(20.dp), tint = Color.White) }
        }
    }
}

/** Reloads the open chat, her conversations and what she is doing; her reply ends the wait. */
internal suspend fun load(
    token: String,
    open: String,
    waitingSince: MutableState<Double?>,
    lines: MutableState<List<ChatLine>>,
    convos: MutableState<List<Conversation>>,
    now: MutableState<Now?>,
) {
    (Api.messages(token, open) as? ApiResult.Ok)?.value?.let { msgs ->
        val since = waitingSince.value
        // The wait ends only for a line from "nyla" newer than its start that is not a task, e.g.
        // with the wait begun at 100.0, a text from her at 105.0 clears it, while a task at 105.0
        // or a text at 99.0 does not. The three fetches are independent, so a failure leaves only
        // its own state as it was.
        if (since != null && msgs.any { it.from == "nyla" && it.at > since && it.kind != "task" }) setWaitingSince(waitingSince, null)
        // Lines are replaced wholesale by the server's list, so a local line the server does not
        // return goes away here.
        lines.value = msgs
    }
    (Api.conversations(token) as? ApiResult.Ok)?.value?.let { convos.value = it }
    (Api.now(token) as? ApiResult.Ok)?.value?.let { now.value = it }
}

/** Answers her question yes or no, then reloads the chat. */
internal fun answer(
    scope: CoroutineScope,
    lines: MutableState<List<ChatLine>>,
    token: String,
    open: String,
    waitingSince: MutableState<Double?>,
    convos: MutableState<List<Conversation>>,
    now: MutableState<Now?>,
    yes: Boolean,
) {
    // Runs on the caller's scope; the reload follows once Api.answer returns, whatever it
    // returned.
    scope.launch {
        Api.answer(token, yes)
        load(token, open, waitingSince, lines, convos, now)
    }
}

/**
 * Single write point for the wait start; null ends the wait.
 */
internal fun setWaitingSince(waitingSince: MutableState<Double?>, value: Double?) { waitingSince.value = value }

/** Sends the reply from this phone, through the texting app the thread came from. */
internal fun sendHow(context: Context, v: ThreadView, body: String): String =
    Replies.send(context, v.thread, v.number.ifBlank { null }, v.label, body)

/** An end-to-start swipe runs [onAction]; the background names the step it takes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeReveal(favorite: Boolean, unread: Boolean, onAction: () -> Unit, content: @Composable () -> Unit) {
    // Returning false for every target value keeps the row from settling dismissed, so it springs
    // back after the swipe; only an end-to-start swipe fires onAction.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) onAction()
        false
    })
    // Start-to-end swipes are turned off, so only one direction reveals the background.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            if (state.dismissDirection != SwipeToDismissBoxValue.Settled) Row(
                Modifier.fillMaxSize().background(soft).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon and label mirror onAction's precedence in InboxList: a favorite offers
                // Unfavorite, else an unread row offers Mark read, else Favorite.
                Icon(if (favorite) Icons.Outlined.StarBorder else Icons.Outlined.Star, null, tint = accent)
                Spacer(Modifier.width(6.dp))
                Text(when { favorite -> "Unfavorite"; unread -> "Mark read"; else -> "Favorite" }, color = accent)
            }
        },
    ) { Box(Modifier.background(Color.White)) { content() } }
}

/** A photo from the server; "pending" is the placeholder of an upload still on its way. */
@Composable
internal fun ChatPhoto(token: String, id: String, fill: Boolean = false) {
    // fill makes the photo fill its parent without the rounded clip; otherwise it is at most 240
    // dp wide and at least 120 dp tall with rounded corners.
    val shape = if (fill) Modifier.fillMaxSize() else Modifier.widthIn(max = 240.dp).heightIn(min = 120.dp).clip(RoundedCornerShape(12.dp))
    // The id "pending" marks an upload not yet on the server, so no fetch is made.
    if (id == "pending") {
        Box(shape.background(soft).padding(12.dp)) { Text("Sending photo…", color = muted) }
        return
    }
    // produceState restarts when token or id changes; until bytes arrive, or when none come back
    // or they do not decode, bitmap stays null and an empty soft box holds the space.
    val bitmap by produceState<Bitmap?>(null, token, id) {
        value = Api.photo(token, id)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    val b = bitmap
    if (b == null) Box(shape.background(soft))
    else Image(b.asImageBitmap(), "Photo", shape, contentScale = ContentScale.Crop)
}

/** A document she made: downloaded once into the cache, then opened in a PDF viewer. */
@Composable
private fun DocCard(url: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(soft).clickable {
            scope.launch {
                // Documents live in a docs folder under the app's cache directory; mkdirs does
                // nothing harmful if the folder already exists.
                val dir = File(ctx.cacheDir, "docs").apply { mkdirs() }
                // The cached name is DocLink.token(url) plus ".pdf"; an existing file is reused,
                // otherwise Api.download fetches it into the same folder.
                val file = File(dir, DocLink.token(url) + ".pdf").takeIf { it.exists() } ?: Api.download(url, dir)
                // With no local file the link is opened as a URL instead; otherwise the file is
                // shared through FileProvider under the app's authority with a read grant, because
                // a viewer app cannot read the cache path directly.
                if (file == null) Links.open(ctx, url)
                else ctx.startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(ctx, "com.zenritia.eva.files", file), "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Description, null, tint = accent)
        Spacer(Modifier.width(8.dp))
        Column {
            Text("PDF document", color = ink, style = MaterialTheme.typography.labelLarge)
            Text("Tap to open", color = muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
