package com.zenritia.eva.ui

import com.zenritia.eva.net.MediaItem

/**
 * Grid key for the "a" section; the prefix keeps it apart from "p" keys for the same item.
 */
internal object PrefixedKeyA : (MediaItem) -> Any { override fun invoke(it: MediaItem): Any = "a" + it.id }
