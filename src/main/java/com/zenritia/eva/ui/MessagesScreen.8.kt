package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.InboxItem

@Composable
private fun SamePersonPicker(
    token: String,
    key: String,
    label: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // null means the inbox is still loading, which is kept distinct from an empty list of other
    // conversations.
    var others by remember { mutableStateOf<List<InboxItem>?>(null) }
    // Refetches only when key changes. A new token alone does not trigger a reload.
    LaunchedEffect(key) {
        // Any result other than Ok becomes an empty list, so a failed fetch shows the "no other
        // conversation" text. The current conversation is filtered out so it can never be picked
        // to join itself.
        others = (Api.inbox(token) as? ApiResult.Ok)?.value?.conversations
            ?.filter { it.key != key } ?: emptyList()
    }
    // There is no confirm action, because tapping a card calls onPick directly.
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
                    // Caps the list height so a long inbox scrolls inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                        // Conversation keys must be unique, because LazyColumn rejects duplicate
                        // item keys.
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
