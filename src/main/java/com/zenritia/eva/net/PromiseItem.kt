/*
 * Holds one promise: its id, key, who, what, numeric due time and overdue flag.
 */
package com.zenritia.eva.net

data class PromiseItem(
    val id: Int,
    val key: String,
    val who: String,
    val what: String,
    val dueAt: Double,
    val overdue: Boolean,
)
