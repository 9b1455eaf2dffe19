package com.zenritia.eva.ui

/** Spots a map link (`maps.google.com/?q=lat,lng`) in a message, or strips it out. */
object MapLink {
    /**
     * Needs decimals in both numbers; "q=12,34" does not match.
     */
    private val re = Regex("""https://maps\.google\.com/\?q=(-?\d+\.\d+),(-?\d+\.\d+)""")

    fun find(text: String): Pair<Double, Double>? = re.find(text)?.let {
        it.groupValues[1].toDouble() to it.groupValues[2].toDouble()
    }

    /**
     * Trims whitespace left where the link was removed.
     */
    fun strip(text: String): String = re.replace(text, "").trim()
}
