package com.zenritia.eva.net

/** A shared media item. */
data class MediaItem(
    val id: Int,
    val key: String,
    val who: String,
    val at: Double,
    val kind: String,
    val ref: String,
    val text: String,
)
