package com.zenritia.eva.net

/** One open chat + its full conversation. */
data class ThreadView(
    val key: String,
    val label: String,
    val app: String,
    val row: Int,
    val thread: String,
    val number: String,
    val brief: String,
    val suggestions: List<String>,
    val question: Int,
    val messages: List<ChatLine>,
)
