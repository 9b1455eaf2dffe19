/*
 * Acts as a DisposableEffect result that removes the given global layout listener from the view's
 * tree observer on disposal.
 */
package com.zenritia.eva.ui

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

internal class LayoutListenerRemoval(private val view: View, private val listener: ViewTreeObserver.OnGlobalLayoutListener) : DisposableEffectResult {
   override fun dispose() {
      view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
   }
}
