/*
 * Given a key, clears showMedia, stores the key in shared OpenThread.key, then selects Tab.Text.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class OpenThreadWithKey(private val showMedia: MutableState<Boolean>, private val tab: MutableState<Tab>) : (String) -> Unit {
	override fun invoke(k: String) {
		setShowMedia(showMedia, false)
		OpenThread.key = k
		setTab(tab, Tab.Text)
	}
}
