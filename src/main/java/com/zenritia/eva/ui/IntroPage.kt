/*
 * Shows a fixed list of intro pages one at a time, with a single full-width button that steps
 * forward and, on the last page, calls onDone. The current page index lives in rememberSaveable
 * state, so it survives recomposition and configuration changes. The button's label and its action
 * both depend on whether that index is the last one.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** One page of the intro. */
private data class IntroPage(val icon: ImageVector, val title: String, val body: String)

/**
 * The screen shows these pages in list order and indexes this list directly, so it must not be
 * empty.
 */
private val pages = listOf(
    IntroPage(Icons.Outlined.RecordVoiceOver, "Meet Nyla", "Your assistant. Talk to her, text her, or call her."),
    IntroPage(Icons.Outlined.CalendarMonth, "Your days, handled", "She keeps your calendar and to-dos and plans your week with you."),
    IntroPage(Icons.Outlined.ChatBubbleOutline, "Texts, answered", "She sees new messages, tells you what matters and drafts your replies."),
    IntroPage(Icons.Outlined.Language, "Jobs on the web", "She books, buys and fills in forms in her own browser, and asks before anything big."),
)

/** The first-launch intro: Next on each page, Get started on the last. */
@Composable
fun IntroScreen(onDone: () -> Unit) {
    /**
     * Starts at 0 and only ever goes up by one, and the button stops incrementing once it reaches
     * lastIndex.
     */
    var at by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[at]
    Column(Modifier.fillMaxSize().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight(1f) gives the page content all the height the button leaves free, which keeps the
        // button at the bottom with the content centered above it.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            ColorIcon(page.icon, size = 72.dp)
            Spacer(Modifier.height(24.dp))
            Text(page.title, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(page.body, color = muted, style = MaterialTheme.typography.bodyLarge)
        }
        // With four pages, last is true only when at is 3, and then the button calls onDone
        // instead of advancing.
        val last = at == pages.lastIndex
        Button(onClick = { if (last) onDone() else at++ }, Modifier.fillMaxWidth().height(52.dp)) {
            Text(if (last) "Get started" else "Next")
        }
    }
}
