package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.ApiClient
import com.zenritia.eva.net.WaitingView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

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

@Composable
private fun WaitingList(
    token: String,
    view: WaitingView?,
    onOpen: (String) -> Unit,
    onChanged: () -> Unit,
    onArchive: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    when {
        // A null view means the data has not arrived yet.
        view == null -> Text("Loading", color = muted, modifier = Modifier.padding(24.dp))
        // The empty message shows only when both lists are empty.
        view.waiting.isEmpty() && view.promises.isEmpty() -> Text(
            "Nobody's waiting on you, and you've no promises open. Nice.",
            color = muted, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(24.dp),
        )
        else -> LazyColumn(Modifier.fillMaxSize()) {
            if (view.promises.isNotEmpty()) {
                item { Section("You promised") }
                // Keys must be unique across the whole list. The "promise:" prefix keeps these
                // keys apart from the waiting rows' keys.
                items(view.promises, key = { "promise:${it.threadId}:${it.text}" }) { p ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text(
                            p.text, color = ink, style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.clip(RoundedCornerShape(16)).background(soft)
                                .clickable { onOpen(p.threadId) }.padding(13.dp),
                        )
                        Row(Modifier.padding(top = 4.dp, start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(dueOf(p.due), color = muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                            Text(
                                "Keep it", color = accent, style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.clickable { scope.launch { if (p.id > 0) ApiClient.resolvePromise(token, p.id); onChanged() } }.padding(6.dp),
                            )
                            Text(
                                "Drop", color = muted, style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.clickable { scope.launch { if (p.id > 0) ApiClient.resolvePromise(token, p.id, "dismissed"); onChanged() } }.padding(6.dp),
                            )
                        }
                    }
                }
            }
            if (view.waiting.isNotEmpty()) {
                item { Section("Waiting on your reply") }
                // Each row is keyed by kind plus thread, so one thread can appear once per kind.
                items(view.waiting, key = { "${it.kind}:${it.threadId}" }) { w ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(w.threadId) }.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(w.subject, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text(
                                "${w.from} • ${waitedFor(w.waitSince)}",
                                color = muted, style = MaterialTheme.typography.labelSmall, maxLines = 1,
                            )
                        }
                        Text(
                            "Archive", color = accent, style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(soft)
                                .clickable { onArchive(w.threadId) }.padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun Section(title: String) = Text(
    title.uppercase(), color = muted, style = MaterialTheme.typography.labelSmall,
    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
)

// since is in epoch seconds
private fun waitedFor(since: Double): String {
    // Whole minutes elapsed since the epoch-seconds time, floored at 0 so a time in the future
    // reads "0 min" rather than a negative count.
    val mins = (((System.currentTimeMillis() / 1000.0) - since) / 60).toLong().coerceAtLeast(0)
    return when {
        mins < 60 -> "$mins min"
        // Stays in whole hours, truncated, until 48 h, then switches to whole days. For example,
        // 90 min gives "1 h" and 3000 min gives "2 days".
        mins < 60 * 48 -> "${mins / 60} h"
        else -> "${mins / 1440} days"
    }
}

// at is in epoch seconds
fun dueOf(at: Double): String {
    // Epoch seconds become milliseconds, so any fraction finer than 1 ms is dropped. The result is
    // read in the device's time zone.
    val t = Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
    // Lowercased so the marker reads like "3:05 pm".
    val clock = t.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase()
    val date = t.toLocalDate()
    // Matched against the local calendar date, so the labels follow the device zone rather than a
    // 24-hour window. For example, 11 pm yesterday reads "yesterday 11:00 pm".
    return when (date) {
        LocalDate.now() -> "today $clock"
        LocalDate.now().plusDays(1) -> "tomorrow $clock"
        LocalDate.now().minusDays(1) -> "yesterday $clock"
        else -> "${t.format(DateTimeFormatter.ofPattern("EEE MMM d"))} $clock"
    }
}
