/*
 * Builds the content lambda for a lazy list, emitting one row per InboxItem keyed by its key, so
 * rows keep their identity when the list changes. Each row shows initials, the label and a
 * preview, and a tap passes the item's key to onPick. The click lambda is remembered per onPick
 * and item, so it is rebuilt only when either changes.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.InboxItem

/** List body of the same-person picker: one keyed row per conversation;
 *  tapping a row hands it to onPick. */
fun samePersonList(
    list: List<InboxItem>,
    onPick: (String) -> Unit
): LazyListScope.() -> Unit = {
    items(
        list,
        key = { it.key }
    ) { c ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPick, c) { { onPick(c.key) } })
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Initials(c.label)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column whatever width the initials and spacer leave, so
            // long text is cut at the row's edge.
            Column(Modifier.weight(1f)) {
                // One line each with ellipsis holds every row to two text lines.
                Text(c.label, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(c.preview, style = MaterialTheme.typography.bodySmall, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
