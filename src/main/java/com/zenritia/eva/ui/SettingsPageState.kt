package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the open settings sub-page: none. */
internal fun initialPageState(): MutableState<String?> = mutableStateOf(null)
