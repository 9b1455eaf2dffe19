package com.zenritia.eva.net

/**
 * The at field is a Double, so timestamps may carry fractional parts.
 */
data class ChatLine(val from: String, val kind: String, val text: String, val at: Double)
