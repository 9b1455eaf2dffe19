/*
 * Acts on a yes/no answer, likely the microphone permission result: yes calls the function held in
 * start, no passes setNote a note naming me.
 */
package com.zenritia.eva.assist

import androidx.compose.runtime.MutableState

internal class MicCallback(
    private val start: MutableState<(() -> Unit)?>,
    private val me: String,
    private val note: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) {
            start.value!!()
        } else {
            setNote(note, "Allow the microphone to talk to $me, or type below.")
        }
    }
}
