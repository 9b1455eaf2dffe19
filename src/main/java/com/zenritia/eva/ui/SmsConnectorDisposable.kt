/*
 * Removes the given observer from its lifecycle when the Compose effect is disposed, so it stops
 * receiving events after leaving composition.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SmsConnectorDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
