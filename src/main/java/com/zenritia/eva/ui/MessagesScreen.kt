package com.zenritia.eva.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenritia.eva.data.Profile

/** The Messages tab. Opens on the inbox; tapping a row opens that conversation
 *  ("nyla" opens the ChatScreen, anyone else the ConversationScreen); back returns to the inbox. */
@Composable
fun MessagesScreen(token: String, profile: Profile) {
    var open by remember { mutableStateOf<String?>(null) }   // null = inbox

    // OpenThread can ask for a specific conversation — jump into it and clear the request.
    val asked = OpenThread.key
    // Clearing the request after using it keeps a later recomposition from reopening the same
    // thread after the user has backed out.
    LaunchedEffect(asked) { if (asked != null) { open = asked; OpenThread.key = null } }

    // Copied into a local val because a delegated var cannot be smart-cast, so the branches below
    // could not compare it.
    val key = open
    if (key == null) {
        InboxList(token, profile, onOpen = { open = it })
    } else if (key == "nyla") {
        // Back is intercepted only while a thread is open. On the inbox it falls through to outer
        // handlers.
        BackHandler { open = null }
        ChatScreen(token, profile, showTyping = false, onBack = { open = null })
    } else {
        BackHandler { open = null }
        // Opening another thread from here replaces this one, so back returns to the inbox rather
        // than the previous thread.
        ConversationScreen(token, profile, key, onOpen = { open = it }, onBack = { open = null })
    }
}

@Composable
private fun BackBar(onBack: () -> Unit) {
    IconButton(onClick = onBack,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp)) { }
}
