/*
 * Renders one row of a lazy list of kept links. The class is itself a composable function of item
 * scope and index, so a list can pass it as item content and it looks up its item by position.
 * Tapping the row hands the link's ref and the current context to Links.open, while the subline
 * carries its own click handler that passes the item's key to onOpenThread.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.MediaItem

/** A kept link row — icon + the ref (tap to open) and a subline naming who posted it + when
 *  (tap opens its thread). */
internal class MediaItemContent(private val items: List<MediaItem>, private val onOpenThread: (String) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(itemScope: LazyItemScope, index: Int) {
    // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val link = items[index]
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth().clickable { Links.open(ctx, link.ref) }.padding(horizontal = 16.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
      Icon(Icons.Outlined.Link, null, tint = accent)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val short = link.ref.removePrefix("https://").removePrefix("http://").removePrefix("www.")
        Text(short, color = accent, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        // Keyed on both the callback and the item, so the click lambda is rebuilt only when either
        // changes.
        val open = remember(onOpenThread, link) { { onOpenThread(link.key) } }
        Text("${link.who} · ${stamp(link.at)}", color = muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.clickable(onClick = open))
      }
    }
    // Drawn after every row, including the last one.
    HorizontalDivider(color = line)
  }
}
