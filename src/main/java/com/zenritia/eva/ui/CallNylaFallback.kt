package com.zenritia.eva.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.zenritia.eva.data.Profile

/**
 * Fallback call action used when the row has fewer than three tabs.
 */
internal class CallNylaFallback(
	private val profile: Profile,
	private val hint: MutableState<String>,
	private val context: Context,
	private val callPermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
	/**
	 * The hint is set before callHome, so it shows even if a permission prompt follows.
	 */
	override fun invoke() { setHint(hint, "Calling ${profile.assistantName}"); callHome(context, profile, callPermission) }
}
