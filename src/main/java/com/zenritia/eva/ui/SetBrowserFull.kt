/*
 * Callback that forwards each Boolean it receives to setBrowserFull for browserFull.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class SetBrowserFull(private val browserFull: MutableState<Boolean>) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) = setBrowserFull(browserFull, it)
}
