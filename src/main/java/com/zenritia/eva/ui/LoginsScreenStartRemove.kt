/*
 * Returns a callback that marks this login as pending removal by storing its id.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.SavedLogin

internal fun loginsScreenStartRemove(
    login: SavedLogin,
    removing: MutableState<String?>,
): () -> Unit = { removing.value = login.id }
