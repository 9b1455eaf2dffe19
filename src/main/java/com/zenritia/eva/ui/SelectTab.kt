/*
 * Holds one Tab and passes it to setTab when invoked.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class SelectTab(private val t: Tab, private val tab: MutableState<Tab>) : () -> Unit {
	override fun invoke() = setTab(tab, t)
}
