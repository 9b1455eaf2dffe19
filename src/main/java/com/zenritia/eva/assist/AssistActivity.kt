package com.zenritia.eva.assist

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.zenritia.eva.R
import com.zenritia.eva.data.Profile
import com.zenritia.eva.data.Session
import com.zenritia.eva.net.Api
import com.zenritia.eva.ui.NylaTheme
import com.zenritia.eva.ui.muted
import java.io.File
import kotlinx.coroutines.launch

/** The voice assistant: listens, sends the question with what is on screen, and speaks her reply. */
class AssistActivity : ComponentActivity() {

    private lateinit var token: String
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(this)
        val tok = session.token
        val profile = session.profile
        if (tok == null || profile == null) { finish(); return }
        token = tok
        sound("open")
        setContent { NylaTheme { AssistPanelContent(tok, profile) } }
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    /** The screen text and app from the assist gesture, while they are fresh. */
    fun screen(): Pair<String, String> =
        if (AssistContext.fresh()) AssistContext.screenText to AssistContext.app else "" to ""

    /** Plays one of the `assist_*` sounds. */
    fun sound(name: String) {
        val id = when (name) {
            "open" -> R.raw.assist_open
            "listen" -> R.raw.assist_listen
            "heard" -> R.raw.assist_heard
            "error" -> R.raw.assist_error
            else -> R.raw.assist_close
        }
        MediaPlayer.create(this, id)?.run { setOnCompletionListener { release() }; start() }
    }

    /** Her voice: the spoken reply from the server, then [done] when it ends or when there is none. */
    val voice = Voice()

    inner class Voice {
        fun speak(text: String, done: () -> Unit) {
            lifecycleScope.launch {
                val mp3 = Api.speech(token, text)
                if (mp3 == null) { done(); return@launch }
                val file = File(cacheDir, "reply.mp3")
                writeMp3(file, mp3)
                player?.release()
                player = MediaPlayer().apply {
                    setDataSource(file.path)
                    setOnCompletionListener { done() }
                    try { prepare(); start() } catch (e: Exception) { done() }
                }
            }
        }
    }

    fun close() {
        sound("close")
        finish()
    }

    @Composable
    fun AssistPanel(token: String, profile: Profile) {
        val phase = remember { mutableStateOf("idle") }
        val note = remember { mutableStateOf("") }
        val answer = remember { mutableStateOf("") }
        val asking = remember { mutableStateOf(false) }
        val closing = remember { mutableStateOf(false) }
        val micLevel = remember { mutableFloatStateOf(0f) }
        val typed = remember { mutableStateOf("") }
        val start = remember { mutableStateOf<(() -> Unit)?>(null) }
        val scope = rememberCoroutineScope()
        val me = profile.assistantName

        fun ask(q: String) {
            setPhase(phase, "thinking")
            setNote(note, "")
            val sentAt = System.currentTimeMillis() / 1000.0
            scope.launch { askNyla(token, q, me, phase, note, sentAt, answer, asking, closing, start) }
        }

        val recognizer = remember {
            SpeechRecognizer.createSpeechRecognizer(this, NylaRecognitionService.googleRecognizer(this)).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) { micLevel.floatValue = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f) }
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onError(error: Int) { setPhase(phase, "idle"); sound("error") }
                    override fun onResults(results: Bundle?) {
                        val q = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        if (q.isNullOrBlank()) { setPhase(phase, "idle"); return }
                        sound("heard")
                        ask(q)
                    }
                    override fun onPartialResults(partialResults: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
            }
        }
        start.value = {
            setPhase(phase, "listening")
            sound("listen")
            recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
        }
        DisposableEffect(Unit) { onDispose { recognizer.destroy() } }
        val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), MicCallback(start, me, note))
        LaunchedEffect(Unit) { mic.launch(Manifest.permission.RECORD_AUDIO) }

        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
            SpeakingFrame(phase.value == "speaking", 0f, false)
            Column(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(24.dp)).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = EndWithCallback(this@AssistActivity)) { AssistCloseIcon() }
                }
                VoiceOrb(phase.value, micLevel.floatValue, 0f, Modifier.size(140.dp).clickable { start.value?.invoke() })
                if (answer.value.isNotBlank()) Text(answer.value)
                if (note.value.isNotBlank()) Text(note.value, color = muted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(typed.value, { typed.value = it }, Modifier.weight(1f), placeholder = { Text("Type to $me") })
                    TextButton(onClick = {
                        val q = typed.value.trim()
                        if (q.isNotEmpty()) { typed.value = ""; ask(q) }
                    }) { Text("Send") }
                }
            }
        }
    }
}

internal fun setPhase(phase: MutableState<String>, value: String) { phase.value = value }
internal fun setNote(note: MutableState<String>, value: String) { note.value = value }
internal fun setAnswer(answer: MutableState<String>, value: String) { answer.value = value }
internal fun setAsking(asking: MutableState<Boolean>, value: Boolean) { asking.value = value }
internal fun setClosing(closing: MutableState<Boolean>, value: Boolean) { closing.value = value }
internal fun isClosing(closing: MutableState<Boolean>): Boolean = closing.value
