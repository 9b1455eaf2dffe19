/*
 * Loads the user's media once with the token, splits it by kind into photo, audio and link lists,
 * and shows a row of tab pills above the selected tab's content. The list stays null until the
 * request returns, which is what shows the loading text. The tab is held as its label string, so
 * the labels built for the pills must match the strings the branches below compare against. Voice
 * rows use stamp to format their time.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.MediaItem

// Tabs for photos, voice notes and links.
@Composable
fun MediaScreen(token: String, onOpenThread: (String) -> Unit) {
    var items by remember { mutableStateOf<List<MediaItem>?>(null) }
    var tab by remember { mutableStateOf("Photos") }
    // Runs once while the screen stays composed; any result that is not Ok becomes an empty list,
    // so a failed request looks the same as having no media.
    LaunchedEffect(Unit) { items = (Api.media(token) as? ApiResult.Ok)?.value ?: emptyList() }
    val all = items
    // Items whose kind is not "photo", "audio" or "link" appear in no tab; the lists are
    // refiltered on every recomposition.
    val photos = (all ?: emptyList()).filter { it.kind == "photo" }
    val voice = (all ?: emptyList()).filter { it.kind == "audio" }
    val links = (all ?: emptyList()).filter { it.kind == "link" }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(start = 16.dp, top = 4.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each label also serves as the tab's id; the count is added only when above zero,
            // e.g. three photos gives "Photos · 3", none gives "Photos".
            listOf("Photos" to photos.size, "Voice notes" to voice.size, "Links" to links.size).forEach { (name, count) ->
                val on = tab == name
                Text(
                    if (count > 0) "$name · $count" else name,
                    color = if (on) Color.White else ink,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) accent else soft).clickable { tab = name }.padding(horizontal = 14.dp, vertical = 7.dp)
                )
            }
        }
        // Null only before the request finishes, since the effect always assigns a list.
        if (all == null) {
            Text("Loading", color = muted, modifier = Modifier.padding(24.dp))
        } else if ((tab == "Photos" && photos.isEmpty()) || (tab == "Voice notes" && voice.isEmpty()) || (tab == "Links" && links.isEmpty())) {
            // Shown when the selected tab's own list is empty, even if other tabs have items.
            Text("Nothing here yet.", color = muted, modifier = Modifier.padding(24.dp))
        } else if (tab == "Photos") {
            // Three fixed columns, so the cell width follows the screen width.
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys must be unique within the grid; each photo is keyed by "p" plus its id.
                items(photos.size, { PhotoKey(photos[it]) }) { i -> MediaItemCell(photos, i, onOpenThread, token) }
            }
        } else if (tab == "Voice notes") {
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    voice,
                    key = VoiceNoteKey,
                ) { m ->
                    voiceRow(m, token, onOpenThread)
                }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keys join each link's key and text, so that pair must be unique across the list.
                items(links.size, { "${links[it].key}|${links[it].text}" }) { i -> MediaItemContent(links, onOpenThread)(this, i) }
            }
        }
    }
}

/**
 * at is in seconds: it is scaled to milliseconds and truncated, so 1.5 becomes 1500 ms. It is
 * formatted in the device's time zone as abbreviated month, day and 12-hour time.
 */
internal fun stamp(at: Double): String =
    java.time.Instant.ofEpochMilli((at * 1000).toLong())
        .atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("MMM d, h:mm a"))

/** A voice note row: the player, then who sent it and when (tap opens its thread). */
@Composable
private fun voiceRow(m: MediaItem, token: String, onOpenThread: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        VoiceNote(token, m.ref, false)
        // The click handler is remembered per callback and item, so the same action object is
        // reused across recompositions until either changes.
        Text(
            "${m.who} · ${stamp(m.at)}", color = muted, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.clickable(onClick = remember(onOpenThread, m) { OpenMediaAction(onOpenThread, m) }),
        )
    }
    // Placed outside the padded Column, so the divider runs the full width below each row.
    HorizontalDivider(color = line)
}
