package com.zenritia.eva.assist

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class MicCallback(
    private val start: Ref.ObjectRef<(() -> Unit)?>,
    private val me: String,
    private val note: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) {
            // Listening needs start to be set by now; an unset start throws here instead of
            // failing silently.
            val listen = start.element
                ?: throw UninitializedPropertyAccessException("lateinit property start has not been initialized")
            listen()
        } else {
            // A refused microphone leaves typing as the way to ask.
            setNote(note, "Allow the microphone to talk to $me, or type below.")
        }
    }
}
