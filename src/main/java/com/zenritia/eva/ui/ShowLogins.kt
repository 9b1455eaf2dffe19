/*
 * No-argument callback that passes true to setShowLogins for showLogins.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class ShowLogins(private val showLogins: MutableState<Boolean>) : () -> Unit {
	override fun invoke() = setShowLogins(showLogins, true)
}
