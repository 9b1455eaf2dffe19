package com.zenritia.eva.ui

import com.zenritia.eva.net.MediaItem

/** Click action for a voice note row: opens the thread that holds the item. */
internal class OpenMediaAction(
    private val onOpenThread: (String) -> Unit,
    private val v: MediaItem,
) : () -> Unit {
    override fun invoke() {
        // Opens by the item's key, not its id.
        onOpenThread(v.key)
    }
}
