/*
 * Builds lazy-list rows in two ways: a class that renders each PromiseItem by index, and a
 * function that returns a swipeable renderer for each OwedReply. Both read items[index], so the
 * index must lie within the list they were built with. Both draw an inset divider after each row.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.OwedReply
import com.zenritia.eva.net.PromiseItem
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list, callbacks, coroutine scope and token so one instance can render any row by
 * index.
 */
internal class WaitingListItem(
    private val items: List<PromiseItem>,
    private val onOpen: (PromiseItem) -> Unit,
    private val scope: CoroutineScope,
    private val token: String,
    private val onChanged: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = p.key.isNotBlank()) { onOpen(p) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Initials(p.who)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = p.what.replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "${p.who} · ${if (p.overdue) "was due " else "due "}${dueOf(p.dueAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    // Overdue items are shown in red
                    color = if (p.overdue) overdue else muted,
                )
            }
            // Both buttons pass the same arguments to resolveSend and differ only in the status
            // string, "done" or "dismissed".
            TextButton(onClick = { resolveSend(scope, token, p, "done", onChanged) }) { Text("Done") }
            TextButton(onClick = { resolveSend(scope, token, p, "dismissed", onChanged) }) { Text("Dismiss") }
        }
        // Drawn after the Row, outside its padding and click area.
        HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = line)
    }
}

// Each row: swiping it passes the reply to onArchive, tapping the row body opens it.
@OptIn(ExperimentalMaterial3Api::class)
fun WaitingListItem(
    items: List<OwedReply>,
    onArchive: (OwedReply) -> Unit,
    onOpen: (OwedReply) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val w = items[index]
    val archiveOnSwipe = remember(onArchive, w) { archiveOnSwipe(onArchive, w) }
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = archiveOnSwipe)
    SwipeToDismissBox(
        state = swipe,
        backgroundContent = { SwipeBackground(swipe) },
        content = { WaitingRow(w, onOpen) },
    )
    HorizontalDivider(
        color = line,
        modifier = Modifier.padding(start = 76.dp),
    )
}
