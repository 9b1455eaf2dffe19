/*
 * Renders a voice-note row whose play button drives a lazily created MediaPlayer held in
 * remembered Compose state. The first tap runs toggle's load path: it downloads the clip to a
 * cache file if that file is missing, prepares a player, stores it and starts playback. Later taps
 * only pause or resume that stored player. While playing is true, a polling effect copies the
 * playback position into progress for the bar, and a disposable effect releases the player when
 * the name changes or the composable leaves.
 */
package com.zenritia.eva.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.Api
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Inline player for a voice note: play/pause + a progress bar + the
 * clip's length. The audio is fetched through Api.audio and cached
 * on disk, so a clip downloads once. One player per note; tapping
 * play stops nothing else.
 */
@Composable
fun VoiceNote(token: String, name: String, onDark: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var length by remember { mutableStateOf("") }

    // The player is released, and the player state cleared, when the composable leaves or name
    // changes.
    DisposableEffect(name) {
        // runCatching keeps an exception thrown by release() from escaping disposal, so the state
        // is still cleared.
        onDispose { runCatching { player?.release() }; player = null; playing = false }
    }

    // Drive the progress bar while playing.
    LaunchedEffect(playing) {
        // A change to playing cancels this effect and relaunches it with the new key, so a pause
        // ends the loop. The duration check avoids dividing by zero: at 30000 ms of 120000 ms,
        // progress becomes 0.25.
        while (playing) {
            player?.let { p ->
                if (p.duration > 0) progress = p.currentPosition.toFloat() / p.duration
            }
            delay(150)
        }
    }

    // An existing player is only paused or resumed. The return leaves toggle, so the load path
    // below runs only while player is still null.
    fun toggle() {
        player?.let { p ->
            if (p.isPlaying) { p.pause(); playing = false } else { p.start(); playing = true }
            return
        }
        // Setting loading disables the button, so a second tap cannot start a parallel load.
        loading = true
        scope.launch {
            // The cache file is keyed by name alone, so every token shares the same cached clip.
            val cached = File(context.cacheDir, "voice-$name")
            if (!cached.exists()) {
                val bytes = Api.audio(token, name)
                // A null result from Api.audio marks the note as failed. Once failed, the button
                // stays disabled and the label shows the error.
                if (bytes == null) { loading = false; failed = true; return@launch }
                withContext(Dispatchers.IO) { cached.writeBytes(bytes) }
            }
            val made = MediaPlayer()
            try {
                made.apply {
                    setDataSource(cached.path)
                    // prepare() is synchronous and runs on the composition scope's dispatcher. Any
                    // failure sets failed instead of crashing, and releases a player not yet stored.
                    prepare()
                    // On completion, playing goes false, which stops the polling loop, and the bar
                    // resets to 0. The player is kept, and a later start() plays from the
                    // beginning.
                    setOnCompletionListener { playing = false; progress = 0f }
                    // For example, a duration of 125000 ms gives 125 seconds, which formats as
                    // "2:05".
                    val secs = duration / 1000
                    length = "%d:%02d".format(secs / 60, secs % 60)
                    player = this
                    start()
                    playing = true
                }
            } catch (e: Exception) {
                // If the player was already stored before the failure, it is left in place for
                // onDispose to release.
                if (player !== made) made.release()
                failed = true
            }
            loading = false
        }
    }

    // Qualifying the name reaches the top-level ink that this local value shadows.
    val ink = if (onDark) Color.White else com.zenritia.eva.ui.ink
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(vertical = 2.dp)
            .width(210.dp),
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (onDark) Color.White.copy(alpha = 0.25f) else mint)
                .clickable(enabled = !loading && !failed) { toggle() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                contentDescription = if (playing) "Pause" else "Play",
                tint = if (onDark) Color.White else accent,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text and progress bar whatever width of the 210 dp row is left
        // after the 36 dp button and 10 dp spacer.
        Column(Modifier.weight(1f)) {
            Text(
                when {
                    failed -> "Couldn't play this voice note"
                    length.isNotEmpty() -> "Voice note · $length"
                    else -> "Voice note"
                },
                color = ink,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The lambda reads progress at draw time, so each update from the polling loop redraws
            // the bar.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = if (onDark) Color.White else accent,
                trackColor = ink.copy(alpha = 0.2f),
            )
        }
    }
}
