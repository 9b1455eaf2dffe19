package com.zenritia.eva.ui

/**
 * Finds generated-document links of the form `/docs/<token>.pdf` in reply text,
 * removes them from the text, and extracts their token.
 */
object DocLink {

    /**
     * The lazy host match stops at the first "/docs/". Only tokens of 20 to 40 characters count.
     */
    private val RE = Regex("""https?://\S+?/docs/([A-Za-z0-9_-]{20,40})\.pdf""")

    fun find(text: String): String? = RE.find(text)?.value

    fun strip(text: String): String {
        var s = RE.replace(text, "")
        // This removes the space left before punctuation, so "see LINK." becomes "see.".
        s = Regex("""\s+([.,;:!])""").replace(s, "$1")
        s = Regex("""[ \t]{2,}""").replace(s, " ")
        return s.trim()
    }

    fun token(url: String): String =
        RE.find(url)?.groupValues?.get(1).orEmpty()
}
