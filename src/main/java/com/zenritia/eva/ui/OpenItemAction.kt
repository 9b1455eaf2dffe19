package com.zenritia.eva.ui

import com.zenritia.eva.net.MediaItem

/** Click action for a photo tile: opens the thread that holds the item. */
internal class OpenItemAction(
    private val onOpenThread: (String) -> Unit,
    private val p: MediaItem,
) : () -> Unit {
    override fun invoke() {
        // Opens by the item's key, not its id.
        onOpenThread(p.key)
    }
}
