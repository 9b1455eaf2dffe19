package com.zenritia.eva.assist

import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import kotlinx.coroutines.delay

// Sends the question together with what is on screen, waits for her reply,
// and speaks it.
internal suspend fun AssistActivity.askNyla(
    token: String,
    q: String,
    me: String,
    phase: MutableState<String>,
    note: MutableState<String>,
    sentAt: Double,
    answer: MutableState<String>,
    asking: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    start: MutableState<(() -> Unit)?>
) {
    val (onScreen, app) = screen()
    val sent = Api.sendMessage(token, q, true, onScreen, app)
    // On a failed send nothing is polled; the error sound plays and the phase returns to idle.
    if (sent is ApiResult.Err) {
        setPhase(phase, "idle"); sound("error")
        setNote(note, "Couldn't reach $me. Check your connection."); return
    }

    // Poll for the reply for up to ~90s.
    val deadline = 90
    // One fetch per second for 90 rounds; if nothing qualifies, the loop ends without an answer.
    for (i in 0 until deadline) {
        delay(1000)
        // A failed fetch reads as an empty list, so that second is simply skipped and polling goes
        // on.
        val msgs = (Api.messages(token, "nyla") as? ApiResult.Ok)?.value.orEmpty()
        // Only her messages newer than the send time count, and task entries are skipped, so an
        // older reply or a task update never ends the wait.
        val reply = msgs.lastOrNull { it.from == "nyla" && it.at > sentAt && it.kind != "task" }
        if (reply != null) {
            setAnswer(answer, reply.text)
            setPhase(phase, "speaking")
            // Whether she is asking back is read from her latest message,
            // fetched once more after the reply arrived.
            val latest = (Api.messages(token, "nyla") as? ApiResult.Ok)?.value
                ?.lastOrNull { it.from == "nyla" && it.at > sentAt }
            setAsking(asking, latest?.kind == "question")
            // A voice_bye reply marks the turn as closing before speech starts, so the callback
            // after speaking closes instead of listening again.
            val ending = reply.kind == "voice_bye"
            if (ending) setClosing(closing, true)
            voice.speak(reply.text) {
                // A hang-up never comes back to listen; any other turn does.
                if (isClosing(closing)) {
                    close()
                } else {
                    start.value!!()
                }
            }
            return
        }
    }
    // Timing out is not an error: the phase returns to idle with a note instead of the error
    // sound.
    setPhase(phase, "idle")
    setNote(note, "She's still on it. The answer will be in the app.")
}
