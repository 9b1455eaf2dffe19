/*
 * Shows a scrollable list of optional device permissions, each with an Allow button, and a
 * Continue button that calls onDone. A counter named refresh goes up on every resume and after
 * every permission request. The rows are keyed on it, so each change rebuilds them and re-reads
 * every grant. Notification access is read through MessageListener.enabled and passed down as
 * listening, and an effect watches it to turn on the profile's SMS access setting on the server.
 * PermissionRows decides which rows appear and what each Allow does, and PermissionRow only draws
 * one row.
 */
package com.zenritia.eva.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.notify.MessageListener

const val PERMISSIONS_VERSION = 3

@Composable
fun PermissionsScreen(token: String, profile: Profile, onProfile: (Profile) -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current

    // Bumped on every resume and after each permission request, so the rows
    // reflect the current grants, including ones changed in system settings.
    var refresh by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so if the owner changes the old observer is removed and a new one
    // added; onDispose also detaches it when the screen leaves composition, so no resume events
    // arrive after that.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // The result map is ignored on purpose, because the rows check the grants themselves once
    // refresh changes. Every Allow that asks for a runtime permission goes through this one
    // launcher.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        refresh++
    }

    // Notification access isn't a normal permission — there is no dialog, the
    // user has to flip a switch for us in system settings.
    // Read once per change of `refresh`, not once per recomposition.
    val listening = remember(refresh) { MessageListener.enabled(context) }

    // Once notification access is on, turn on the SMS access setting if it
    // isn't already.
    LaunchedEffect(listening) {
        // Runs on first composition and again each time listening flips. The smsAccess check skips
        // the call when the setting is already on, and nothing is sent when access is turned off.
        // For example, with listening going from false to true and smsAccess false, one
        // updateSettings call is made. On Ok the new profile goes to onProfile; on Err a toast
        // shows and the call is not retried until listening changes again.
        if (listening && !profile.settings.smsAccess) {
            when (val r = Api.updateSettings(token, smsAccess = true)) {
                is ApiResult.Ok -> onProfile(r.value)
                is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight goes before verticalScroll so the body gets a bounded height to scroll
        // within, which keeps the Continue button below it always on screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(24.dp))
            Text("Help ${profile.assistantName} help you", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text("All optional, and you can change any of them later in Settings.", color = muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))

            // Keyed on `refresh` so the rows are rebuilt, and their granted
            // state re-read, whenever it changes.
            key(refresh) {
                PermissionRows(listening, ask)
            }
        }

        Spacer(Modifier.height(16.dp))
        // Continue is enabled whatever has been granted, matching the "all optional" text above.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Continue") }
    }
}

/** The device-permission rows: the walk's and Settings › On your phone. */
@Composable
internal fun PermissionRows(listening: Boolean, ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    val context = LocalContext.current
    // Its granted state is the listening flag passed in, not a permission check. Its button opens
    // the system listener settings rather than the launcher, and the new state is picked up by the
    // ON_RESUME bump when the user comes back.
    PermissionRow(Icons.Outlined.Chat, "Messages",
        "She sees new texts and chats as they arrive, tells you what matters, and replies from your own number when you say yes.",
        granted = listening) {
        context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that the row is not
    // shown at all.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PermissionRow(Icons.Outlined.Notifications, "Notifications",
            "So her alerts and questions reach you, with Send and Don't send buttons.",
            granted = hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            ask.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    PermissionRow(Icons.Outlined.Contacts, "Contacts",
        "So she knows who's who. Names stay on your phone.",
        granted = hasPermission(context, Manifest.permission.READ_CONTACTS)) {
        ask.launch(arrayOf(Manifest.permission.READ_CONTACTS))
    }

    PermissionRow(Icons.Outlined.LocationOn, "Location",
        "For anything near you, and to share where you are when someone asks.",
        granted = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    // Background location exists as a separate permission only from API 29, so the row is hidden
    // below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        PermissionRow(Icons.Outlined.LocationOn, "Location, all the time",
            "So she knows where you are even when the app is closed. Android will ask you to pick Allow all the time in settings.",
            granted = hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Background location is only granted through the app's settings page once some
            // foreground location is held. Without it, the tap asks for foreground location first.
            // Tracing it: with no location granted, the first tap shows the foreground dialog;
            // after a grant, refresh rebuilds the row, and a second tap opens the app details
            // page.
            if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")))
            } else {
                ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
    }

    PermissionRow(Icons.Outlined.Phone, "Phone calls",
        "So tapping Call dials her directly instead of just opening your dialer.",
        granted = hasPermission(context, Manifest.permission.CALL_PHONE)) {
        ask.launch(arrayOf(Manifest.permission.CALL_PHONE))
    }
}

/**
 * Returns true only when the check returns PERMISSION_GRANTED; any other result counts as not
 * granted.
 */
private fun hasPermission(context: Context, p: String): Boolean =
    ContextCompat.checkSelfPermission(context, p) == android.content.pm.PackageManager.PERMISSION_GRANTED

@Composable
private fun PermissionRow(icon: ImageVector, title: String, why: String, granted: Boolean, onAllow: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(44.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(22.dp), tint = accent) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(why, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // Once granted, the button is disabled and reads On, so nothing can be revoked from this
        // screen. A revocation made in system settings shows up here after the next resume.
        OutlinedButton(onClick = onAllow, enabled = !granted) { Text(if (granted) "On" else "Allow") }
    }
}
