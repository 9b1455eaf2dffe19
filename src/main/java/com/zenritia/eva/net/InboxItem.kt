/*
 * One keyed inbox entry with preview, time and status flags, where favorite defaults to false.
 */
package com.zenritia.eva.net

data class InboxItem(
    val key: String,
    val label: String,
    val app: String,
    val preview: String,
    val at: Double,
    val unread: Boolean,
    val brief: String,
    val ready: Boolean,
    val favorite: Boolean = false,
)
