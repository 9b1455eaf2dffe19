/*
 * Shows a one-line assistant status header, fed by polling Api.now with the given token. A
 * LaunchedEffect keyed on the token loops forever and stores each successful Now in remembered
 * state, so every new reply recomposes the row. The state string then picks the dot colour,
 * whether the dot pulses, which text is shown and whether a tap calls onOpen. Nothing is drawn
 * until the first successful poll.
 */
package com.zenritia.eva.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.Now
import kotlinx.coroutines.delay

@Composable
fun NowHeader(token: String, profile: Profile, onOpen: () -> Unit) {
    // Holds the last successful Now. A failed or non-Ok poll leaves the previous value in place,
    // so the header keeps showing stale data rather than vanishing.
    var now by remember { mutableStateOf<Now?>(null) }
    // Keyed on token, so a new token cancels this loop and starts a fresh one. The old Now stays
    // until the new loop's first Ok replaces it.
    LaunchedEffect(token) {
        // Poll the current status; slower while idle.
        while (true) {
            (Api.now(token) as? ApiResult.Ok)?.let { now = it.value }
            // While now is still null its state is not "idle", so early retries come every 2.5 s.
            // Only an idle reply slows polling to 8 s.
            delay(if (now?.state == "idle") 8_000 else 2_500)
        }
    }
    // Until the first Ok arrives, the header emits nothing, not even the divider.
    val n = now ?: return
    val busy = n.state == "working" || n.state == "calling"

    val fade = rememberInfiniteTransition(label = "pulse")
    // Alpha runs from 1 down to 0.25 over 700 ms and back again. It is applied to the dot only
    // while busy.
    val pulse by fade.animateFloat(
        initialValue = 1f, targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot"
    )
    // Any other state, including "idle" and unknown values, gets the line colour.
    val dot = when (n.state) {
        "working" -> accent
        "waiting" -> amber
        "calling" -> accent
        else -> line
    }
    // An unknown non-idle state is still tappable when the browser setting is on. The arrow icon
    // uses the same flag, so it appears exactly when the row is clickable.
    val tappable = n.state != "idle" && profile.settings.browser
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (tappable) Modifier.clickable(onClick = onOpen) else Modifier)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).alpha(if (busy) pulse else 1f).background(dot, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // When idle, the server text is replaced with the assistant name from the profile.
                Text(
                    if (n.state == "idle") "${profile.assistantName} is ready" else n.text,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (n.state == "idle") muted else ink,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                )
                // The detail line is hidden while idle, even when the detail text is present.
                if (n.state != "idle" && n.detail.isNotBlank()) {
                    Text(
                        n.detail, style = MaterialTheme.typography.bodySmall, color = muted,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (tappable) {
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "Open browser", tint = muted)
            }
        }
        HorizontalDivider(color = line)
    }
}
