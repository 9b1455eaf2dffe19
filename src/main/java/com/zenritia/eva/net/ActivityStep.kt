package com.zenritia.eva.net

/**
 * The ago field is kept as a ready-made string; no time is parsed here.
 */
data class ActivityStep(
    val text: String,
    val ago: String,
)
