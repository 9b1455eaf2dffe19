package com.zenritia.eva.ui

/** Maps a grid index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key lambda must give a distinct value for each item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
