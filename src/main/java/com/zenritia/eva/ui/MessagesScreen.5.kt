package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Avatar with up to two initials on a background tinted from the name's hash.
@Composable
private fun Initials(name: String) {
    // Only parts starting with a letter count, so "ada ~lovelace" gives "AL"; names with no such
    // part show "#".
    val letters = name.split(" ", "-", "~").filter { it.firstOrNull()?.isLetter() == true }
        .take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "#" }
    // Masking the sign bit keeps a negative hashCode non-negative, so the hue always falls in
    // 0..359 and the same name always gets the same tint.
    val hue = (name.hashCode() and 0x7fffffff) % 360
    Box(
        Modifier.size(44.dp).clip(CircleShape)
            .background(Color.hsl(hue.toFloat(), .45f, .88f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            letters,
            color = Color.hsl(hue.toFloat(), .5f, .3f),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

// Formats a time in epoch seconds as a clock time today, "Yesterday", or a short date.
private fun whenOf(at: Double): String {
    // Fractions below a millisecond are dropped.
    val t = Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
    val date = t.toLocalDate()
    return when (date) {
        // Lowercasing with Locale.ROOT gives "3:05 pm" regardless of device language.
        LocalDate.now() -> t.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase(Locale.ROOT)
        LocalDate.now().minusDays(1) -> "Yesterday"
        else -> t.format(DateTimeFormatter.ofPattern("MMM d"))
    }
}
