/*
 * Used when the home row has under three tabs; calls talkToNyla(context).
 */
package com.zenritia.eva.ui

import android.content.Context

internal class TalkToNylaFallback(private val context: Context) : () -> Unit {
	override fun invoke() = talkToNyla(context)
}
