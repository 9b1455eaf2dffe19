package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import kotlinx.coroutines.launch

/** Sign-up: name, phone, invite code and her name, then the code texted to the phone. */
@Composable
fun SignUpScreen(onSignedIn: (String, Profile) -> Unit) {
    // The text fields and the step survive recreation through rememberSaveable. busy and error use
    // plain remember, so they reset. A restored busy = true with no request running would keep the
    // button disabled.
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    var assistant by rememberSaveable { mutableStateOf("Nyla") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(28.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Heading and fields follow codeSent. The second step shows only the code, while the first
        // step's values stay in state for the verify call.
        Text(if (codeSent) "Enter the code" else "Sign up", style = MaterialTheme.typography.headlineMedium)
        if (!codeSent) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Your name") })
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            OutlinedTextField(invite, { invite = it }, Modifier.fillMaxWidth(), label = { Text("Invite code") })
            OutlinedTextField(assistant, { assistant = it }, Modifier.fillMaxWidth(), label = { Text("Assistant's name") })
        } else {
            // Shows the phone as typed. The calls send it trimmed.
            Text("We texted a code to $phone.", color = muted)
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only when idle and the current step's required fields are non-blank: name and
        // phone first, then the code. Invite and assistant may be blank.
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    if (!codeSent) {
                        // A false result means the server declined to send. The form stays on step
                        // one with an error.
                        when (val r = Api.authStart(phone.trim(), invite.trim())) {
                            is ApiResult.Ok -> if (r.value) codeSent = true else error = "The code couldn't be sent."
                            is ApiResult.Err -> error = r.message
                        }
                    } else {
                        // Name and assistant are sent only here, along with the same trimmed phone
                        // and invite used to start.
                        when (val r = Api.authVerify(phone.trim(), code.trim(), invite.trim(), name.trim(), assistant.trim())) {
                            is ApiResult.Ok -> onSignedIn(r.value.first, r.value.second)
                            is ApiResult.Err -> error = r.message
                        }
                    }
                    // Cleared after either outcome of either call, so a failed attempt can be
                    // retried.
                    busy = false
                }
            },
            enabled = !busy && (if (codeSent) code.isNotBlank() else name.isNotBlank() && phone.isNotBlank()),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(if (codeSent) "Verify" else "Send code") }
    }
}
