/*
 * Passed to BarItem for Tab.Text in the home row; sets the hint caption, then passes true to
 * setShowMedia.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class ShowMediaFromTexts(private val hint: MutableState<String>, private val showMedia: MutableState<Boolean>) : () -> Unit {
	override fun invoke() { setHint(hint, "Media from your texts"); setShowMedia(showMedia, true) }
}
