package com.zenritia.eva.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Cross-screen jump out of Media → a session's thread. `key` is the thread to open, or null. */
object OpenThread { var key by mutableStateOf<String?>(null) }
