package com.zenritia.eva.ui

/** Maps a grid index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Null for every item means all cells share one kind.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
