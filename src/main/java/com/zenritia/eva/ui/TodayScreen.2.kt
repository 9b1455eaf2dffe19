package com.zenritia.eva.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.Work

// Calls the agent's number directly when the call permission is held,
// otherwise asks for the permission first.
private fun callHome(ctx: Context, profile: Profile, call: ManagedActivityResultLauncher<String, Boolean>) {
    val ok = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) ==
        PackageManager.PERMISSION_GRANTED
    // Without the grant the launcher only requests the permission; this function does not place
    // the call once the user allows it.
    if (ok) placeCall(ctx, profile.agentNumber, true) else call.launch(Manifest.permission.CALL_PHONE)
}

// Fetches the work lines and keeps them only when the request succeeded.
private suspend fun loadWork(me: String, work: MutableState<Work>) {
    val res = Api.work(me)
    // Any non-Ok result leaves the previous work in place, so a failed refresh never blanks the
    // strip.
    if (res is ApiResult.Ok) work.value = res.value
}

/** One thin row summing up the work lines; tapping it opens the full view. */
@Composable
private fun WorkStrip(me: String, w: Work, onClick: () -> Unit) {
    val line = buildList {
        // The first working task names the current activity; with nothing in progress the strip
        // shows only the name, so the line is never empty.
        if (w.working.isNotEmpty()) add("$me: ${w.working.first().task}") else add(me)
        if (w.waiting.isNotEmpty()) add("${w.waiting.size} waiting on you")
        w.upcoming.firstOrNull()?.let { add("next ${it.at}: ${it.text}") }
    }.joinToString(" · ")
    Row(
        Modifier.fillMaxWidth().background(soft).clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The dot uses the accent colour only while something is in progress.
        Box(
            Modifier.size(8.dp).background(
                if (w.working.isNotEmpty()) accent else muted, CircleShape
            )
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1 lets the text take the space left after the dot and icon, and one line keeps
        // the strip thin however long the joined summary gets.
        Text(
            line, Modifier.weight(1f), color = ink, maxLines = 1, style = MaterialTheme.typography.labelMedium
        )
        Icon(
            Icons.Outlined.ExpandMore, contentDescription = "Show everything",
            Modifier.size(18.dp), tint = muted,
        )
    }
}
