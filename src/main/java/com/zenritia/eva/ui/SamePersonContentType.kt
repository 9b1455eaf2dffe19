/*
 * Maps an index to the content type of the item at that index in the captured list.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.InboxItem

class SamePersonContentType(
    private val contentType: (InboxItem) -> Any?,
    private val items: List<InboxItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
