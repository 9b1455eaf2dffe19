/*
 * Draws one tile of a lazy media grid: a square thumbnail with rounded corners above a one-line
 * sender label. Clicking the tile hands the item's key to onOpenThread through an OpenItemAction.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.MediaItem

/** A media tile — thumbnail and sender; opens the thread that holds it. */
@Composable
fun LazyGridItemScope.MediaItemCell(
    items: List<MediaItem>,
    index: Int,
    onOpenThread: (String) -> Unit,
    token: String,
) {
    // The index must lie within items, or this lookup throws.
    val p = items[index]
    // remember keyed on onOpenThread and p keeps the same action object across recompositions
    // until either changes.
    Column(Modifier.clickable(onClick = remember(onOpenThread, p) { OpenItemAction(onOpenThread, p) })) {
        // fillMaxWidth with aspectRatio(1f) makes a square as wide as the cell, and clipping
        // before background rounds both the fill and the photo.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp))
            .background(soft)) {
            ChatPhoto(token, p.ref, true)
        }
        // maxLines 1 with Ellipsis keeps every label one line tall, however long the sender name
        // is.
        Text(
            p.who, color = muted, style = MaterialTheme.typography.labelSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
