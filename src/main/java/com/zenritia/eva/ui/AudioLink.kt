package com.zenritia.eva.ui

/** Finds and removes "(audio <name>.<ext>)" markers inside a reply. */
object AudioLink {
    /**
     * Matches "(audio " plus a 16 to 40 character name of letters, digits, "_" or "-", a dot, and
     * a 2 to 5 character lowercase extension.
     */
    private val RE = Regex("""\(audio ([A-Za-z0-9_-]{16,40}\.[a-z0-9]{2,5})\)""")
    fun names(text: String): List<String> = RE.findAll(text).map { it.groupValues[1] }.toList()
    /**
     * Trim removes whitespace left where a marker began or ended the text.
     */
    fun strip(text: String): String = text.replace(RE, "").trim()
}
