package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.AgendaItem

/** One item's details, with Navigate, Done, and handing it to her with a note. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemSheet(
    item: AgendaItem,
    me: String,
    onDismiss: () -> Unit,
    onComplete: (AgendaItem) -> Unit,
    onHandle: (AgendaItem, String) -> Unit,
) {
    // Keyed on the item, so the note starts empty for each item shown.
    var extra by remember(item) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleLarge, color = ink)
            // Start and end are joined with a dash and blanks are dropped. "9:00" and "10:00" give
            // "9:00–10:00"; a blank end gives "9:00".
            val time = listOf(item.time, item.endTime).filter { it.isNotBlank() }.joinToString("–")
            // The date line appears only when there is a date; a time without one is not shown.
            if (item.date.isNotBlank()) Text(listOf(prettyDate(item.date), time).filter { it.isNotBlank() }.joinToString(" · "), color = muted)
            if (item.location.isNotBlank()) Text(item.location, color = ink)
            if (item.notes.isNotBlank()) Text(item.notes, color = muted)
            if (item.recurrence.isNotBlank()) Text(item.recurrence, color = muted, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (item.location.isNotBlank()) OutlinedButton(onClick = ItemSheetNavigateAction(LocalContext.current, item)) { Text("Navigate") }
                OutlinedButton(onClick = ItemSheetCompleteAction(onComplete, item, onDismiss)) { Text("Done") }
            }
            OutlinedTextField(extra, { extra = it }, Modifier.fillMaxWidth(), placeholder = { Text("Anything $me should know?") })
            // The note is trimmed, so an empty box hands on "". The sheet closes right after.
            Button(onClick = { onHandle(item, extra.trim()); onDismiss() }, Modifier.fillMaxWidth()) { Text("Hand to $me") }
        }
    }
}
