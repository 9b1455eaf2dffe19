package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.InboxItem

// Draws one inbox entry with its avatar, label, preview, waiting or time text,
// and reply-ready hint.
@Composable
private fun InboxRow(
    c: InboxItem,
    isNyla: Boolean,
    me: String,
    waitingSince: Double = 0.0,
    waitingCount: Int = 0,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (isNyla) NylaAvatar(me, 44.dp) else Initials(c.label)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Name, then the source app as a small muted tag right beside it.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        c.label,
                        fontWeight = if (c.unread) FontWeight.Bold else FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false),
                    )
                    if (!isNyla && c.app.isNotBlank() && c.app != "SMS") {
                        Spacer(Modifier.width(6.dp))
                        Text(c.app, color = muted,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1)
                    }
                }
                // Waiting on you beats the timestamp.
                if (waitingSince > 0.0) {
                    val how = waitedFor(waitingSince)
                    Text(
                        "waiting $how" + if (waitingCount > 1) " · $waitingCount msgs" else "",
                        style = MaterialTheme.typography.labelSmall, color = accent,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                } else if (c.at > 0) {
                    Text(whenOf(c.at),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (c.unread) accent else muted,
                        modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Line 2: the contact's last message.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    c.preview, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (c.unread) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (c.unread) ink else muted, modifier = Modifier.weight(1f),
                )
                if (c.unread) {
                    Box(
                        Modifier.padding(start = 8.dp).size(9.dp)
                            .background(accent, CircleShape)
                    )
                }
            }
            // Line 3: Nyla's brief on the conversation.
            if (c.brief.isNotBlank() || c.ready) {
                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AutoAwesome, contentDescription = null,
                        tint = accent, modifier = Modifier.size(12.dp))
                    Spacer(Modifier.width(4.dp))
                    // Badge for a reply Nyla has already written.
                    if (c.ready) {
                        Text(
                            "Reply ready", color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(accent)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        c.brief, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall, color = accent,
                    )
                }
            }
        }
    }
}
