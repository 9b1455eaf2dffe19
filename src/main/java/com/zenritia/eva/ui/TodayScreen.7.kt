package com.zenritia.eva.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.NightsStay
import androidx.compose.material.icons.outlined.Route
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Scrollable row of shortcut chips; each one hands a canned request to the assistant.
@Composable
private fun QuickActions(overdue: Int, onAsk: (title: String, intent: String) -> Unit) {
    // Horizontal scroll keeps all chips reachable on narrow screens instead of wrapping or
    // clipping them.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickChip(Icons.Outlined.Route, "Plan my day") {
            onAsk(
                "Plan my day",
                "Look at my calendar and to-dos for today. Tell me the best order to tackle things in, and take on anything you can do for me.",
            )
        }
        // The overdue chip is left out entirely when the count is zero or negative, so the row
        // only ever offers catch-up when there is something to catch up on.
        if (overdue > 0) {
            QuickChip(
                Icons.Outlined.History,
                "Catch up on $overdue overdue",
                com.zenritia.eva.ui.overdue,
            ) {
                // The title is fixed text; the overdue count appears only in the chip label, not
                // in what is passed to onAsk.
                onAsk(
                    "Catch up on my overdue items",
                    "Go through my overdue tasks. Do what you can yourself and tell me exactly what's left for me, with a suggested new date for each.",
                )
            }
        }
        QuickChip(Icons.Outlined.NightsStay, "Prep tomorrow") {
            onAsk(
                "Prep for tomorrow",
                "Look at tomorrow's calendar and tasks. Flag anything I need to prepare, and do whatever you can tonight.",
            )
        }
    }
}

@Composable
fun PlanChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Passes arguments by name, so QuickChip's fourth positional parameter keeps its default here.
    QuickChip(icon = icon, label = label, onClick = onClick)
}
