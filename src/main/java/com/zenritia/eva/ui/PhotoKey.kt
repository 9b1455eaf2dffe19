package com.zenritia.eva.ui

import com.zenritia.eva.net.MediaItem

// Grid key for the "p" section; the prefix keeps it apart from the "a" section's keys
// when both hold the same item.
internal object PrefixedKeyP : (MediaItem) -> Any { override fun invoke(it: MediaItem): Any = "p" + it.id }
