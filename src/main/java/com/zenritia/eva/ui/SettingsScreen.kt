package com.zenritia.eva.ui

import android.content.Intent
import android.provider.Settings as AndroidSettings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.SavedLogin
import com.zenritia.eva.notify.MessageListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Settings: six rows, each opening its page; Back returns to the list. */
@Composable
fun SettingsScreen(
    token: String,
    profile: Profile,
    onProfile: (Profile) -> Unit,
    onReplayIntro: () -> Unit,
    onSignOut: () -> Unit,
    onLogins: () -> Unit,
    onHelp: () -> Unit,
) {
    val page = remember { initialPageState() }
    val open = page.value
    if (open == null) {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Text("Settings", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(vertical = 12.dp))
            listOf(
                "Account" to SettingsPageAccount(page), "Calls & alerts" to SettingsPageCallsAlerts(page),
                "Connectors" to SettingsPageConnectors(page), "Texting" to SettingsPageTexting(page),
                "On your phone" to SettingsPageOnPhone(page), "Help" to SettingsPageHelp(page),
            ).forEach { (title, action) ->
                Text(title, Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = 16.dp), color = ink)
                HorizontalDivider(color = line)
            }
        }
        // Returning here keeps the BackHandler below off the list, so Back from the list is left
        // to the screens around it.
        return
    }
    BackHandler { page.value = null }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = profile.settings
    // Saves settings and hands on the profile the server returns; an error shows as a toast.
    fun save(call: suspend () -> ApiResult<Profile>) {
        // Launched in the composition's scope. If this page leaves before the reply, the call is
        // cancelled, and neither the profile nor a toast follows.
        scope.launch {
            when (val r = call()) {
                is ApiResult.Ok -> onProfile(r.value)
                is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { page.value = null }) { Text("‹ Settings") }
        }
        Text(open, style = MaterialTheme.typography.headlineSmall)
        // Matched on the opened page's string; any value not listed falls to the Help page.
        when (open) {
            "Account" -> {
                Text("${profile.name} · ${formatNumber(profile.phone)}", color = muted)
                Text("${profile.assistantName}'s number: ${formatNumber(profile.agentNumber)}", color = muted)
                // Keyed on the profile, so any save that returns a new profile resets these fields
                // and drops unsaved edits in them.
                var name by remember(profile) { mutableStateOf(profile.assistantName) }
                var role by remember(profile) { mutableStateOf(s.assistantRole) }
                var mood by remember(profile) { mutableStateOf(s.assistantMood) }
                var rate by remember(profile) { mutableStateOf(s.speechRate.toFloat()) }
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Her name") })
                OutlinedTextField(role, { role = it }, Modifier.fillMaxWidth(), label = { Text("Her role") })
                OutlinedTextField(mood, { mood = it }, Modifier.fillMaxWidth(), label = { Text("Her mood") })
                // One decimal in the device locale: 1.5 shows as "1.5×", or as "1,5×" where a
                // comma is the decimal mark.
                Text("Speaking speed ${"%.1f".format(rate)}×", color = ink)
                // The slider has no steps, so any value from 0.5 to 2.0 can be sent.
                Slider(rate, { rate = it }, valueRange = 0.5f..2f)
                OutlinedButton(onClick = {
                    save { Api.updateProfile(token, name.trim(), role.trim(), mood.trim(), rate.toDouble()) }
                }) { Text("Save") }
                SwitchRow("Acting on her own", s.autoWork) { on -> save { Api.updateSettings(token, autoWork = on) } }
                TextButton(onClick = { scope.launch { sendContactCard(token, context) } }) { Text("Text me her contact card") }
                TextButton(onClick = onSignOut) { Text("Sign out", color = overdue) }
            }
            "Calls & alerts" -> {
                Stepper("Missed calls before she steps in", s.missedCallAfter) { n -> save { Api.updateSettings(token, missedCallAfter = n) } }
                Stepper("Check-in calls per day", s.pileupCallsPerDay) { n -> save { Api.updateSettings(token, pileupCallsPerDay = n) } }
                SwitchRow("Do Not Disturb for calls", s.dndCalls) { on -> save { Api.updateSettings(token, dndCalls = on) } }
                SwitchRow("Do Not Disturb for texts", s.dndTexts) { on -> save { Api.updateSettings(token, dndTexts = on) } }
                SwitchRow("Results by SMS", s.resultsBySms) { on -> save { Api.updateSettings(token, resultsBySms = on) } }
            }
            "Connectors" -> Connectors(token, profile, onProfile, onLogins, scope, ::save)
            "Texting" -> {
                // Re-read on resume, so coming back from the system page updates the text below.
                val listening = rememberListening()
                // Reply to me goes through its own helper rather than save.
                SwitchRow("Reply to me", s.replyToMe) { on -> scope.launch { updateReplyToMe(token, on, onProfile) } }
                SwitchRow("SMS access", s.smsAccess) { on -> save { Api.updateSettings(token, smsAccess = on) } }
                Text(if (listening) "Notification access is on." else "Notification access is off.", color = muted)
                if (!listening) TextButton(onClick = {
                    context.startActivity(Intent(AndroidSettings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }) { Text("Turn on notification access") }
            }
            "On your phone" -> {
                // Bumped on resume and after the permission dialog answers, so the rows re-read
                // anything the user may have changed elsewhere.
                var refresh by remember { mutableIntStateOf(0) }
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                DisposableEffect(lifecycle) {
                    val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) refresh++ }
                    lifecycle.addObserver(obs)
                    LifecycleDisposable(lifecycle, obs)
                }
                val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh++ }
                val listening = remember(refresh) { MessageListener.enabled(context) }
                // key(refresh) rebuilds the rows from scratch, dropping any state they remembered.
                key(refresh) { PermissionRows(listening, ask) }
            }
            else -> {
                TextButton(onClick = onHelp) { Text("How it works") }
                TextButton(onClick = onReplayIntro) { Text("Replay the intro") }
            }
        }
    }
}

/** Notification access, re-read each time the app comes back. */
@Composable
private fun rememberListening(): Boolean {
    val context = LocalContext.current
    var listening by remember { mutableStateOf(MessageListener.enabled(context)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) listening = MessageListener.enabled(context) }
        lifecycle.addObserver(obs)
        TextingControlsDisposable(lifecycle, obs)
    }
    return listening
}

@Composable
private fun Connectors(
    token: String, profile: Profile, onProfile: (Profile) -> Unit, onLogins: () -> Unit, scope: CoroutineScope,
    save: (suspend () -> ApiResult<Profile>) -> Unit,
) {
    val context = LocalContext.current
    val s = profile.settings
    // One busy flag serves all the disconnect buttons, so while one runs the others are disabled
    // too. It is set before each launch.
    val busy = remember { mutableStateOf(false) }
    // Set by a connect launch; on the next resume the profile is fetched again.
    val waiting = remember { mutableStateOf(false) }
    var sms by remember { mutableStateOf(MessageListener.enabled(context)) }
    // Back from a connect page: re-read the profile, and the notification-access state.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                sms = MessageListener.enabled(context)
                // A failed fetch is ignored, but waiting is still cleared, so later resumes do not
                // fetch again.
                if (waiting.value) scope.launch {
                    (Api.me(token) as? ApiResult.Ok)?.let { onProfile(it.value) }
                    waiting.value = false
                }
            }
        }
        lifecycle.addObserver(obs)
        SmsConnectorDisposable(lifecycle, obs)
    }
    if (s.googleAvailable) {
        SectionLabel("Google")
        if (s.google) {
            // A blank e-mail shows as "Connected".
            Text(s.googleEmail.ifBlank { "Connected" }, color = ink)
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { googleDisconnectAction(token, onProfile, context, busy) }
            }) { Text("Disconnect Google") }
            if (s.gmail) TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { gmailDisconnectFlow(token, onProfile, context, busy) }
            }) { Text("Turn off Gmail") }
        } else TextButton(onClick = { scope.launch { googleConnectLaunch(token, context, waiting) } }) { Text("Connect Google") }
    }
    SectionLabel("E-mail")
    SwitchRow("E-mail access", s.emailAccess) { on -> save { Api.updateSettings(token, emailAccess = on) } }
    // These fields are not filled from the profile. They start empty, with port 993, whenever this
    // page is composed.
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("993") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("IMAP host") })
    OutlinedTextField(port, { port = it }, Modifier.fillMaxWidth(), label = { Text("Port") })
    OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Username") })
    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") })
    Row {
        TextButton(onClick = {
            save { Api.setEmailAccount(token, host.trim(), port.trim().toIntOrNull() ?: 993, user.trim(), password) }
        }) { Text("Connect e-mail") }
        TextButton(onClick = { save { Api.disconnectEmail(token) } }) { Text("Disconnect e-mail") }
    }
    if (s.aicAvailable) {
        SectionLabel("AIC")
        if (s.aic) {
            Text("${s.aicEmail} · ${s.credits} credits", color = ink)
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { aicDisconnectFlow(token, onProfile, context, busy) }
            }) { Text("Disconnect AIC") }
        } else TextButton(onClick = { scope.launch { aicConnectLaunch(token, context, waiting) } }) { Text("Connect AIC") }
    }
    SectionLabel("Texts")
    Text(if (sms) "Notification access is on." else "Notification access is off.", color = muted)
    TextButton(onClick = onLogins) { Text("Saved logins") }
}

/**
 * The switch shows the value passed in and keeps no state of its own. It flips only once a new
 * profile comes back, and on an error it stays put.
 */
@Composable
private fun SwitchRow(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = ink)
        Switch(on, onChange)
    }
}

@Composable
private fun Stepper(title: String, value: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = ink)
        // The value never goes below 0, and + has no upper bound.
        TextButton(onClick = { if (value > 0) onChange(value - 1) }) { Text("−") }
        Text("$value", color = ink)
        TextButton(onClick = { onChange(value + 1) }) { Text("+") }
    }
}

/** The logins her browser may use: add one, or remove one after asking. */
@Composable
fun LoginsScreen(token: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means not loaded yet. A failed load leaves it null, so "Loading" stays rather than "No
    // saved logins."
    var logins by remember { mutableStateOf<List<SavedLogin>?>(null) }
    val removing = remember { mutableStateOf<String?>(null) }
    var site by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Errors are ignored; the list keeps whatever it had.
    val reload: () -> Unit = { scope.launch { (Api.logins(token) as? ApiResult.Ok)?.let { logins = it.value } } }
    LaunchedEffect(token) { reload() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Text("Saved logins", style = MaterialTheme.typography.headlineSmall) }
        val list = logins
        if (list == null) item { Text("Loading", color = muted) }
        else if (list.isEmpty()) item { Text("No saved logins.", color = muted) }
        // Rows are keyed by id, and removing holds a single id, so at most one row shows its
        // dialog.
        items(list ?: emptyList(), key = { it.id }) { login ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(login.site, color = ink)
                    Text(login.username, color = muted, style = MaterialTheme.typography.bodySmall)
                }
                IconButton(onClick = loginsScreenStartRemove(login, removing)) { Icon(Icons.Outlined.Delete, "Remove") }
            }
            if (removing.value == login.id) AlertDialog(
                onDismissRequest = loginsScreenCancelRemove(removing),
                title = { Text("Remove ${login.site}?") },
                confirmButton = { TextButton(onClick = loginsScreenConfirmRemove(scope, removing, token, login, reload, context)) { Text("Remove") } },
                dismissButton = { TextButton(onClick = loginsScreenCancelRemove(removing)) { Text("Cancel") } },
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionLabel("Add a login")
                OutlinedTextField(site, { site = it }, Modifier.fillMaxWidth(), label = { Text("Site") })
                OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Username") })
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") })
                Row {
                    TextButton(onClick = {
                        scope.launch {
                            // Fields are cleared and the list reloaded only on success, so a
                            // failed add keeps what was typed. The password is not trimmed.
                            when (val r = Api.addLogin(token, site.trim(), user.trim(), password)) {
                                is ApiResult.Ok -> { site = ""; user = ""; password = ""; reload() }
                                is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }) { Text("Add") }
                    TextButton(onClick = onClose) { Text("Done") }
                }
            }
        }
    }
}
