/*
 * No-argument callback that passes false to setShowHelp for showHelp.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class HideHelp(private val showHelp: MutableState<Boolean>) : () -> Unit {
	override fun invoke() = setShowHelp(showHelp, false)
}
