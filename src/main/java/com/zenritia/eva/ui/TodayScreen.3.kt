package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.Work

// ---- What is being worked on, and each upcoming timer can be cancelled ----

@Composable
private fun WorkSheet(w: Work, onDismiss: () -> Unit, onCancel: (Int) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            SectionLabel("Working on now")
            // An empty section still shows one placeholder line, so all three labels keep a row
            // under them.
            if (w.working.isEmpty()) WorkLine("Nothing right now", "")
            w.working.forEach { WorkLine(it.task, it.step) }

            Spacer(Modifier.height(14.dp))
            SectionLabel("Waiting on you")
            if (w.waiting.isEmpty()) WorkLine("Nothing", "")
            w.waiting.forEach { WorkLine(it.text, "") }

            Spacer(Modifier.height(14.dp))
            SectionLabel("Coming up")
            if (w.upcoming.isEmpty()) WorkLine("No timers", "")
            // Each timer row passes its own id to onCancel, so cancelling removes one timer, not
            // the list; the sheet itself does not drop the row.
            w.upcoming.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the text all width left after the icon button, so long
                    // timer text wraps instead of pushing the cancel button off the row.
                    Box(Modifier.weight(1f)) {
                        WorkLine(t.text, "${t.at} · ${timerKind(t.action)}")
                    }
                    IconButton(onClick = { onCancel(t.id) }) {
                        Icon(Icons.Default.Close, "Cancel", tint = overdue)
                    }
                }
            }
        }
    }
}
