package com.zenritia.eva.net

/**
 * Only working has a default, false, so callers may omit it; every other field must be given.
 */
data class AgendaItem(
    val kind: String,
    val id: String,
    val title: String,
    val notes: String,
    val date: String,
    val time: String,
    val endTime: String,
    val location: String,
    val overdue: Boolean,
    val undated: Boolean,
    val due: String,
    val recurrence: String,
    val source: String,
    val working: Boolean = false,
)
