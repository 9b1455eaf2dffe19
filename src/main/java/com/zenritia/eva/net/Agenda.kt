package com.zenritia.eva.net

/**
 * The items, attention and updates lists have no defaults, so every one must be supplied.
 */
data class Agenda(
    val google: Boolean,
    val error: String,
    val today: String,
    val items: List<AgendaItem>,
    val attention: List<Attention>,
    val updates: List<Update>,
)
