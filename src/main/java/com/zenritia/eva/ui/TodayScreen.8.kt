package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Subtle sent-state via a local flag — chips visually acknowledge the tap instantly,
// and we guard against double-sending.
@Composable
private fun QuickChip(
    icon: ImageVector,
    label: String,
    tint: Color = accent,
    onClick: () -> Unit,
) {
    // The flag is remembered per composition only, so a chip that leaves composition and returns
    // starts unsent again.
    var sent by remember { mutableStateOf(false) }
    // Once sent is true, clickable is disabled, so further taps never reach onClick; the chip then
    // also swaps its icon to a check, its border to line and its fill to soft.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .border(
                width = 1.dp,
                color = if (sent) line else tint.copy(alpha = 0.4f),
                shape = RoundedCornerShape(50)
            )
            .background(if (sent) soft else Color.White)
            .clickable(enabled = !sent) {
                // The flag is set before onClick runs, so if the handler throws or recomposes, the
                // chip has already locked and cannot fire a second time.
                sent = true
                onClick()
            }
            .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With the default accent tint, the glyph is colored via Tints.forIcon.
        ColorIcon(
            icon = if (sent) Icons.Outlined.Check else icon,
            tint = if (sent) muted else if (tint == accent) Tints.forIcon(icon) else tint,
            size = 24.dp
        )
        // Keeps the label 8dp clear of the 24dp icon.
        Spacer(Modifier.width(8.dp))
        Text(
            label, color = if (sent) muted else ink, style = MaterialTheme.typography.labelLarge
        )
    }
}
