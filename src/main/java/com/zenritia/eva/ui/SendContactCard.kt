/*
 * Suspends while Api.resendWelcome runs for the token, then toasts a fixed success text or the
 * error's own message.
 */
package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast

import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

suspend fun sendContactCard(token: String, context: Context) {
	val r = Api.resendWelcome(token)
	val msg = when (r) {
		is ApiResult.Ok -> "Contact card sent"
		is ApiResult.Err -> r.message
	}
	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
