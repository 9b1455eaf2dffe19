/*
 * Returns a callback that resets the pending removal id to null.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal fun loginsScreenCancelRemove(
    removing: MutableState<String?>,
): () -> Unit = { removing.value = null }
