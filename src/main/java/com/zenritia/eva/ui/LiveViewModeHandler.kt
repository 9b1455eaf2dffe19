/*
 * Returns a callback that sets the flag true only when the mode equals "mobile".
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal fun liveViewModeHandler(
    mobileMode: MutableState<Boolean>,
): (String) -> Unit = { mode -> mobileMode.value = mode == "mobile" }
