/*
 * Maps a list index to the key computed for the item at that position.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.InboxItem

class SamePersonItemKey(
    private val key: (InboxItem) -> Any,
    private val items: List<InboxItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
