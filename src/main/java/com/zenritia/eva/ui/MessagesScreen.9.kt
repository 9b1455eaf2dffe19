package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.ChatLine
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Chat thread bubble composable and its clock helper.
@Composable
private fun ThreadBubble(token: String, m: ChatLine, me: String) {
    // Any sender value other than "them" or "me", including an empty one, renders as a centred
    // note rather than a chat bubble.
    if (m.from != "them" && m.from != "me") {
        // Note line: a centred, clipped status row instead of a chat bubble.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                Modifier
                    .widthIn(max = 320.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(mint)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome, null, Modifier.size(13.dp).padding(top = 2.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    // The context is read during composition because onClick is not composable and
                    // cannot read LocalContext itself.
                    val ctx = LocalContext.current
                    val doc = DocLink.find(m.text)
                    // The doc link is taken out of the text and shown as a card below the body
                    // instead.
                    var body = if (doc != null) DocLink.strip(m.text) else m.text
                    // Drop the "Say YES…/NO…" prompt line from the note body.
                    body = body.replace("Say YES to send it or NO to drop it.", "").trim()
                    // Long notes collapse to a few lines with a "More" toggle.
                    val long = body.length > 260 || body.count { it == '\n' } > 4
                    // Held with remember, so the toggle survives recomposition but resets when
                    // this bubble leaves composition.
                    var expanded by remember { mutableStateOf(false) }
                    val text = Links.annotate("$me: $body", accent)
                    // A tap on a "url" annotation opens the link and never toggles. Only taps
                    // elsewhere in a long note expand or collapse it.
                    ClickableText(
                        text = text,
                        style = MaterialTheme.typography.labelMedium.copy(color = ink, textAlign = TextAlign.Start),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (long && !expanded) 5 else Int.MAX_VALUE,
                        onClick = { offset ->
                            val url = text.getStringAnnotations("url", offset, offset).firstOrNull()?.item
                            if (url != null) Links.open(ctx, url) else if (long) expanded = !expanded
                        },
                    )
                    if (long) Text(
                        if (expanded) "Less" else "More",
                        Modifier.padding(top = 2.dp).clickable { expanded = !expanded },
                        color = accent,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (doc != null) { Spacer(Modifier.height(4.dp)); DocCard(doc) }
                }
            }
        }
        // Returning here keeps the note from also rendering as a bubble.
        return
    }
    val mine = m.from == "me"
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 18.dp,
                        topEnd = 18.dp,
                        bottomEnd = if (mine) 18.dp else 4.dp,
                        bottomStart = if (mine) 4.dp else 18.dp,
                    )
                )
                .background(if (mine) accent else soft)
                .padding(horizontal = 14.dp, vertical = 9.dp)
        ) {
            PhotoLink.ids(m.text).forEach { id -> ChatPhoto(token, id); Spacer(Modifier.height(4.dp)) }
            AudioLink.names(m.text).forEach { n -> VoiceNote(token, n, mine); Spacer(Modifier.height(4.dp)) }
            // Photo and audio markers are removed after being rendered above. If nothing is left,
            // the bubble shows only media and the time.
            val body = AudioLink.strip(PhotoLink.strip(m.text))
            if (body.isNotEmpty()) {
                val ctx = LocalContext.current
                // Own bubbles use the accent background, so their links are drawn white to stay
                // visible.
                val text = Links.annotate(body, if (mine) Color.White else accent, false)
                ClickableText(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium.copy(color = if (mine) Color.White else ink),
                    onClick = { offset ->
                        text.getStringAnnotations("url", offset, offset).firstOrNull()?.let { Links.open(ctx, it.item) }
                    },
                )
            }
            Text(
                clock(m.at),
                Modifier.align(Alignment.End),
                color = if (mine) Color.White.copy(alpha = 0.7f) else muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private fun clock(at: Double): String {
    // at is epoch seconds with a fraction, so it is scaled to milliseconds and truncated, e.g. 1.5
    // becomes 1500 ms. The device time zone is used.
    val z = Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
    // Lowercasing with Locale.ROOT keeps the result independent of the device language's casing
    // rules, giving e.g. "3:07 pm".
    return z.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase(Locale.ROOT)
}
