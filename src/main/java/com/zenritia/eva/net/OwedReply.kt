/*
 * A keyed entry with a since-time, preview, count and seen and ready flags, with every field
 * required.
 */
package com.zenritia.eva.net

data class OwedReply(
    val key: String,
    val label: String,
    val app: String,
    val since: Double,
    val preview: String,
    val count: Int,
    val seen: Boolean,
    val brief: String,
    val ready: Boolean,
)
