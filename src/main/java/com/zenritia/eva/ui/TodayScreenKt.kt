package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws a title with an optional detail line underneath.
@Composable
private fun WorkLine(title: String, detail: String) {
    // Vertical padding of 6dp keeps stacked lines apart without a separate divider.
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(title, color = ink, style = MaterialTheme.typography.bodyMedium)
        // A detail that is empty or only whitespace adds no second line, so the entry takes a
        // single row.
        if (detail.isNotBlank()) {
            Text(detail, color = muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Maps a timer action to its display label.
private fun timerKind(action: String): String = when (action) {
    "call" -> "Calls you"
    "task" -> "Starts a task"
    "followup" -> "Follow-up"
    else -> "Reminder"
}
