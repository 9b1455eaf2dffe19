package com.zenritia.eva.ui

import com.zenritia.eva.net.MediaItem

// Grid key for a photo; the "p" prefix keeps it apart from a voice note's "a" key
// for the same item.
internal object PhotoKey : (MediaItem) -> Any { override fun invoke(item: MediaItem): Any = "p" + item.id }
