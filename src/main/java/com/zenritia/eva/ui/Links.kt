package com.zenritia.eva.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Tap-to-open links in text. Tags the URLs so they're tappable, renders them underlined + semi-bold
 * in the given color, and labels the part links plainly ("View part ↗") instead of the raw link.
 */
object Links {
    const val TAG = "url"
    private val URL = Regex("https?://[^\\s<>\"')\\]]+")

    fun annotate(text: String, color: Color, pretty: Boolean = true): AnnotatedString = buildAnnotatedString {
        var i = 0
        for (m in URL.findAll(text)) {
            append(text.substring(i, m.range.first))
            // Trailing sentence punctuation is usually not part of the link, so it is cut before
            // tagging.
            val url = m.value.trimEnd('.', ',', ';', ':')
            pushStringAnnotation(TAG, url)
            pushStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline))
            // Plain mode shortens long links: past 42 characters it keeps 40 plus an ellipsis.
            append(if (pretty) label(url) else url.removePrefix("https://").removePrefix("http://")
                .removePrefix("www.").let { if (it.length > 42) it.take(40) + "…" else it })
            // Pops both the style and the annotation pushed above, in reverse order.
            pop(); pop()
            // keep any trailing punctuation trimmed off the URL outside the link
            append(m.value.substring(url.length))
            // Range end is inclusive, so the next plain text starts one past it.
            i = m.range.last + 1
        }
        append(text.substring(i))
    }

    private fun label(url: String): String {
        val uri = Uri.parse(url)
        val host = (uri.host ?: "").removePrefix("www.")
        val path = uri.path ?: ""
        return when {
            host == "store.example" && path.startsWith("/part/") -> "View part ↗"
            host.isNotEmpty() -> "$host ↗"
            else -> "link ↗"
        }
    }

    fun open(context: Context, url: String) {
        try {
            // NEW_TASK lets this start from a non-activity context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // no app can open the link
        }
    }
}
