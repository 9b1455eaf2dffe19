package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** The app's palette: text, secondary text, the accent and the quiet fills behind them. */
val ink = Color(0xFF0F172A)
val muted = Color(0xFF64748B)
val accent = Color(0xFF14B8A6)
val soft = Color(0xFFF1F5F9)
val line = Color(0xFFE2E8F0)
val mint = Color(0xFFCCFBF1)
val amber = Color(0xFFD97706)
val overdue = Color(0xFFDC2626)

/** A stable badge colour per icon. */
object Tints {
    // floorMod keeps the index in 0..3 even for a negative hashCode. For example, -5 gives 3
    // (amber), where % would give -1 and throw. String.hashCode is fixed, so one icon name always
    // gets one colour.
    fun forIcon(icon: ImageVector): Color =
        listOf(accent, Color(0xFF38BDF8), Color(0xFFA78BFA), amber)[Math.floorMod(icon.name.hashCode(), 4)]
}

/**
 * Maps the palette onto Material roles. error = overdue is what SignUpScreen's error text picks
 * up.
 */
@Composable
fun NylaTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = accent, onPrimary = Color.White, primaryContainer = mint,
        background = Color.White, surface = Color.White, onBackground = ink, onSurface = ink,
        onSurfaceVariant = muted, outline = line, error = overdue,
    ),
    content = content,
)

@Composable
fun NylaSnackbarHost(state: SnackbarHostState, modifier: Modifier = Modifier) =
    SnackbarHost(state, modifier) { Snackbar(it, containerColor = ink, contentColor = Color.White, actionColor = mint) }

/** Her initial in an accent circle. */
@Composable
fun NylaAvatar(name: String, size: Dp) {
    // The initial's size follows the circle: a 40.dp avatar gets a 16.sp letter. Since it is sp,
    // it also grows with the font scale.
    Box(Modifier.size(size).clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
        Text(InitialLetter(name).toString(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
    }
}
