/*
 * Passed to BarItem for the Browser tab; sets the hint caption, then passes true to setShowBuilds.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class ShowBuilds(private val hint: MutableState<String>, private val showBuilds: MutableState<Boolean>) : () -> Unit {
	override fun invoke() { setHint(hint, "Your AIC builds"); setShowBuilds(showBuilds, true) }
}
