/*
 * Shows the setup flow. SetupScreen first runs a provisioning call, keyed on a retry counter, and
 * shows a spinner or an error with Retry while that is pending. After that it shows a ready view
 * with the agent number, formatted by formatNumber, and numbered Step rows. The provisioned
 * profile goes to the caller through onProfile, and the ready view reads the profile passed back
 * in.
 */
package com.zenritia.eva.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import kotlinx.coroutines.launch

/**
 * Provisions the assistant if the profile has no agent number yet, then shows
 * the steps that get the user calling it.
 */
@Composable
fun SetupScreen(token: String, profile: Profile, onProfile: (Profile) -> Unit, onDone: () -> Unit) {
  val scope = rememberCoroutineScope()
  val ctx = LocalContext.current
  // Stays true after a failed call, so the error and Retry branch renders inside the provisioning
  // column.
  var provisioning by remember { mutableStateOf(profile.agentNumber == null) }
  var error by remember { mutableStateOf<String?>(null) }
  // Each Retry tap bumps this key, which cancels and relaunches the LaunchedEffect below.
  var attempt by remember { mutableIntStateOf(0) }

  LaunchedEffect(attempt) {
    // Reads the profile captured for this launch, so no call is made once an agent number is
    // present.
    if (profile.agentNumber != null) return@LaunchedEffect
    // Clearing the error swaps the error text back to the spinner while a retry is in flight.
    provisioning = true; error = null
    // On Ok, the new profile goes to the caller and provisioning ends. On Err, provisioning stays
    // true, so the message shows with Retry.
    when (val r = Api.provision(token)) {
      is ApiResult.Ok -> { onProfile(r.value); provisioning = false }
      is ApiResult.Err -> error = r.message
    }
  }

  if (provisioning) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
      if (error == null) {
        CircularProgressIndicator(Modifier.size(48.dp))
        Spacer(Modifier.height(24.dp))
        Text("Setting up ${profile.assistantName}", style = MaterialTheme.typography.titleLarge)
      } else {
        // error is a delegated var and cannot be smart-cast, hence the assertion. This branch runs
        // only when it is non-null.
        Text(error!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { attempt++ }) { Text("Retry") }
      }
    }
    // Returning early keeps the ready content from composing at all while provisioning.
    return
  }

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
    Spacer(Modifier.height(16.dp))
    Text("${profile.assistantName} is ready", style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(4.dp))
    Text(formatNumber(profile.agentNumber), color = muted, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(24.dp))

    Step(1, "Save the contact card we texted you")
    Step(2, "Call ${profile.assistantName} and say hi")

    Spacer(Modifier.height(24.dp))
    Button(onClick = onDone, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("I'm ready") }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
      TextButton(onClick = {
        scope.launch {
          // Ok shows a fixed confirmation and Err shows the returned message. The coroutine
          // belongs to this composition's scope, so it is cancelled if the screen leaves.
          val msg = when (val r = Api.resendWelcome(token)) { is ApiResult.Ok -> "Sent again"; is ApiResult.Err -> r.message }
          Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
      }) { Text("Text me the contact card again") }
    }
  }
}

@Composable
private fun Step(n: Int, title: String, extra: @Composable () -> Unit = {}) {
  Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // The step number sits to the left of a column holding the title and the optional extra slot,
    // which both callers here leave empty.
    Text(n.toString(), color = accent, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 16.dp))
    Column {
      Text(title, style = MaterialTheme.typography.titleMedium)
      extra()
    }
  }
}

fun formatNumber(e164: String?): String {
  // A null number yields an empty string, which the ready view renders as blank.
  if (e164 == null) return ""
  // For example, "+1 415-555-0123" gives the digits 14155550123, and the last ten, 4155550123,
  // become "(415) 555-0123". With fewer than ten digits, the input is returned unchanged.
  val n = e164.filter { it.isDigit() }.takeLast(10)
  return if (n.length != 10) e164 else "(${n.substring(0,3)}) ${n.substring(3,6)}-${n.substring(6)}"
}
