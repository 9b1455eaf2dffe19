package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
private fun EmptyDay(me: String, isToday: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NylaAvatar(me, size = 48.dp)
        Spacer(Modifier.height(12.dp))
        // Today reads as finished ("A clear day."), any other date as not yet filled in.
        Text(if (isToday) "A clear day." else "Nothing planned yet.",
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "Tap + to add something, or call $me and talk it through.",
            color = muted, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun SectionLabel(text: String, color: androidx.compose.ui.graphics.Color = muted) {
    // Uppercased here so callers pass ordinary text; the top padding separates stacked sections.
    Text(
        text.uppercase(),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
    )
}
@Composable
private fun AddSheet(token: String, day: LocalDate, me: String, onDismiss: () -> Unit, onAdded: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Bottom padding keeps the input clear of the sheet's lower edge.
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            AddTaskBar(token = token, day = day, me = me, onAdded = onAdded)
        }
    }
}
