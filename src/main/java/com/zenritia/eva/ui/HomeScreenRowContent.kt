package com.zenritia.eva.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenritia.eva.data.Profile

/**
 * Bottom bar content: the visible tabs, with the assistant button placed among them.
 */
internal class HomeScreenRowContent(
	private val profile: Profile,
	private val tab: MutableState<Tab>,
	private val context: Context,
	private val hint: MutableState<String>,
	private val callPermission: ManagedActivityResultLauncher<String, Boolean>,
	private val showMedia: MutableState<Boolean>,
	private val showBuilds: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
	@Composable
	override fun invoke(scope: RowScope) {
		// The browser tab is only shown when enabled in the profile settings
		val items = Tab.entries.filter { it != Tab.Browser || profile.settings.browser }
		// With four visible tabs the order is tab, tab, assistant, tab, tab.
		items.forEachIndexed { i, t ->
			// The assistant button sits before the third tab
			if (i == 2) scope.NylaButton(profile.assistantName, TalkToNylaInRow(context), CallNylaInRow(profile, hint, context, callPermission))
			// Keyed on tab and t so each item keeps its own select action across recompositions.
			scope.BarItem(t, currentTab(tab) == t, remember(tab, t) { SelectTab(t, tab) }, when (t) {
				// These remembers have no keys, so they keep the first hint and state objects
				// passed in.
				Tab.Text -> remember { ShowMediaFromTexts(hint, showMedia) }
				Tab.Browser -> remember { ShowBuilds(hint, showBuilds) }
				else -> null
			})
		}
		// With fewer than three tabs the assistant button goes at the end
		if (items.size < 3) scope.NylaButton(profile.assistantName, TalkToNylaFallback(context), CallNylaFallback(profile, hint, context, callPermission))
	}
}
