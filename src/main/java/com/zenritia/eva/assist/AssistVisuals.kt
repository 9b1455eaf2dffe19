/*
 * Draws two animated Compose canvas visuals from one shared palette: a glowing frame around the
 * screen edges and a voice orb. Each composable turns its inputs into animated floats and reads
 * them inside a Canvas draw block, so every new frame redraws from the current animation values.
 * VoiceOrb treats the phase strings "listening", "speaking" and "thinking" as its only special
 * cases; any other phase leaves just the glow, blob and highlight. The orb body comes from
 * drawBlob, which traces a closed wavy path.
 */
package com.zenritia.eva.assist

import android.graphics.Matrix
import android.graphics.SweepGradient
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

private val Teal = Color(0xFF14B8A6)
private val Deep = Color(0xFF0F766E)
private val MintGlow = Color(0xFF6EE7B7)
private val Sky = Color(0xFF38BDF8)
private val Violet = Color(0xFFA78BFA)

/** Rotating aurora ring along the screen edges, faded in while [active]. */
@Composable
fun SpeakingFrame(active: Boolean, level: Float, hasLevel: Boolean, modifier: Modifier = Modifier) {
    // Fades in over 450 ms and out over 650 ms; all animations are declared before the early
    // return below so the composable's remembered state stays in a stable order.
    val shown by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(if (active) 450 else 650), label = "frame"
    )
    val spin = rememberInfiniteTransition(label = "spin")
    val angle by spin.animateFloat(
        0f, 360f, infiniteRepeatable(tween(4200, easing = LinearEasing)), label = "angle"
    )
    val breath by spin.animateFloat(
        0f, (2 * Math.PI).toFloat(),
        infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "breath"
    )
    val loud by animateFloatAsState(level, tween(90), label = "loud")
    if (shown <= 0.01f) return
    Canvas(modifier.fillMaxSize()) {
        // Without a real audio level the frame breathes: amp swings between 0.10 and 0.60, so at
        // full visibility w ranges from 4 dp to 9 dp.
        val amp = if (hasLevel) loud else 0.35f + 0.25f * sin(breath)
        val w = (3.dp.toPx() + 10.dp.toPx() * amp) * shown
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Teal appears at both ends so the sweep has no visible seam where 360° meets 0°.
        val sweep = SweepGradient(
            cx, cy,
            intArrayOf(
                Teal.toArgb(), Sky.toArgb(), Violet.toArgb(), MintGlow.toArgb(), Teal.toArgb()
            ),
            null
        )
        val tint = ShaderBrush(sweep)
        // Rotating the shader's local matrix about the centre spins the colours one full turn
        // every 4.2 s without moving the rectangle.
        val local = Matrix().apply { setRotate(angle, cx, cy) }
        sweep.setLocalMatrix(local)
        val corner = 44.dp.toPx()
        // Four strokes are drawn widest and faintest first, so they build a glow. With w = 9 dp
        // the widths are 54, 27, 14.4 and 9 dp.
        listOf(6f * w to 0.10f, 3f * w to 0.22f, 1.6f * w to 0.45f, w to 0.95f)
            .forEach { (width, alpha) ->
                val inset = width / 2f
                drawRoundRect(
                    brush = tint,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - 2 * inset, size.height - 2 * inset),
                    cornerRadius = CornerRadius(corner - inset / 2f),
                    alpha = alpha * shown,
                    style = Stroke(width)
                )
            }
    }
}

/** Soft aurora "blob" orb that reacts to Eva's current phase and audio levels. */
@Composable
fun VoiceOrb(phase: String, micLevel: Float, voiceLevel: Float, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "orb")
    // Every multiplier of time used below (2, 2.1, 3.3, 1.3, 1.6) turns 20π into a multiple of 2π,
    // so the loop restarts without a jump.
    val time by t.animateFloat(
        0f, (20 * Math.PI).toFloat(),
        infiniteRepeatable(tween(20000, easing = LinearEasing)), label = "time"
    )
    // Levels pass through only in their matching phase; otherwise they ease back to 0.
    val mic by animateFloatAsState(if (phase == "listening") micLevel else 0f,
        tween(80), label = "mic")
    val voice by animateFloatAsState(if (phase == "speaking") voiceLevel else 0f,
        tween(90), label = "voice")
    val think by animateFloatAsState(if (phase == "thinking") 1f else 0f,
        tween(400), label = "think")
    val listen by animateFloatAsState(if (phase == "listening") 1f else 0f,
        tween(300), label = "listen")
    Canvas(modifier) {
        val c = center
        // With minDimension 400 the base radius is 108; thinking shrinks it by up to 12%, and full
        // voice grows it by 6%.
        val base = size.minDimension * 0.27f * (1f + voice * 0.06f - think * 0.12f)
        // Listening: expanding ripple rings that react to the mic level.
        if (listen > 0f) {
            for (k in 1..3) {
                // For k = 1 with a silent mic, the ring sits at 1.34 × base, give or take 4%; a
                // louder mic pushes outer rings out further because the term scales with k.
                val rr = base * (1.18f + 0.16f * k +
                    mic * 0.42f * k + sin(time * 2f + k) * 0.04f)
                drawCircle(
                    Teal.copy(alpha = (0.20f / k) * listen * (0.5f + mic)),
                    radius = rr, center = c
                )
            }
        }
        // ambient glow
        drawCircle(
            Brush.radialGradient(listOf(MintGlow.copy(alpha = 0.45f), Color.Transparent),
                center = c, radius = base * 2.1f),
            radius = base * 2.1f, center = c
        )
        // organic multi-lobe blob
        val wobble = 0.05f + mic * 0.32f + voice * 0.10f + think * 0.04f
        drawBlob(
            c, base, wobble, time, Brush.radialGradient(
                listOf(Color.White.copy(alpha = 0.95f), MintGlow, Teal, Deep),
                center = Offset(c.x - base * 0.35f, c.y - base * 0.4f),
                radius = base * 1.6f
            )
        )
        // soft inner highlight
        drawCircle(
            Color.White.copy(alpha = 0.35f), radius = base * 0.32f,
            center = Offset(c.x - base * 0.32f, c.y - base * 0.36f)
        )
        // Thinking: three comet sparks orbiting the core.
        if (think > 0f) {
            for (k in 0..2) {
                // The sparks are spaced a third of a turn apart and share one orbit radius.
                val a = time * 1.6f + k * (2 * Math.PI / 3).toFloat()
                val rr = base * 1.45f
                drawCircle(
                    listOf(Sky, Violet, MintGlow)[k].copy(alpha = think),
                    radius = base * 0.12f,
                    center = Offset(c.x + cos(a) * rr, c.y + sin(a) * rr)
                )
            }
        }
    }
}

/** Closed wavy outline around [c], built from three sine lobes scaled by [wobble]. */
private fun DrawScope.drawBlob(c: Offset, base: Float, wobble: Float, time: Float, brush: Brush) {
    val path = Path()
    // Samples 91 points; i = n lands on angle 2π, back on the first point.
    val n = 90
    for (i in 0..n) {
        val a = (2 * Math.PI * i / n).toFloat()
        // The lobe weights sum to 1, so the radius stays within base × (1 ± wobble).
        val r = base * (1f +
            wobble * (0.55f * sin(3 * a + time * 2.1f) +
                0.3f * sin(5 * a - time * 3.3f) +
                0.15f * sin(7 * a + time * 1.3f)))
        val px = c.x + cos(a) * r
        val py = c.y + sin(a) * r
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    drawPath(path, brush)
}
