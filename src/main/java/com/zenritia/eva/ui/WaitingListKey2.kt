/*
 * Looks up items[index] and returns the key function's result for it.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.PromiseItem

internal class WaitingListKey2(
    private val key: (PromiseItem) -> Any,
    private val items: List<PromiseItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
