/*
 * No-argument callback that clears both flags, passing false first for showMedia, then for
 * showBuilds.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class HideMediaAndBuilds(private val showMedia: MutableState<Boolean>, private val showBuilds: MutableState<Boolean>) : () -> Unit {
	override fun invoke() { setShowMedia(showMedia, false); setShowBuilds(showBuilds, false) }
}
