/*
 * Used before the third tab in the home row; calls talkToNyla(context).
 */
package com.zenritia.eva.ui

import android.content.Context

internal class TalkToNylaInRow(private val context: Context) : () -> Unit {
	override fun invoke() = talkToNyla(context)
}
