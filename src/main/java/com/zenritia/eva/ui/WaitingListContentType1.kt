/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.PromiseItem

internal class WaitingListContentType1(
    private val contentType: (PromiseItem) -> Any?,
    private val items: List<PromiseItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
