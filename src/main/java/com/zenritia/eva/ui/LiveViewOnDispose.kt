package com.zenritia.eva.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Leaves full screen when the live view leaves the composition.
internal fun DisposableEffectScope.liveViewOnDispose(
    onFullScreen: (Boolean) -> Unit,
): DisposableEffectResult = onDispose { onFullScreen(false) }
