/*
 * No-argument callback that passes false to setShowLogins for showLogins.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class HideLogins(private val showLogins: MutableState<Boolean>) : () -> Unit {
	override fun invoke() = setShowLogins(showLogins, false)
}
