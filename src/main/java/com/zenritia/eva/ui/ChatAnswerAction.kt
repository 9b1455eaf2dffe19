/*
 * Wraps one call to answer in a no-argument function object, so UI code can store it and trigger
 * it later with the values captured here.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.ChatLine
import com.zenritia.eva.net.Conversation
import com.zenritia.eva.net.Now
import kotlinx.coroutines.CoroutineScope

internal class ChatAnswerAction(
    private val scope: CoroutineScope,
    private val lines: MutableState<List<ChatLine>>,
    private val token: String,
    private val open: String,
    private val waitingSince: MutableState<Double?>,
    private val convos: MutableState<List<Conversation>>,
    private val now: MutableState<Now?>,
) : () -> Unit {
    /**
     * The state holders are passed by reference, so answer sees their values at call time; false
     * is always the final argument.
     */
    override fun invoke() = answer(scope, lines, token, open, waitingSince, convos, now, false)
}
