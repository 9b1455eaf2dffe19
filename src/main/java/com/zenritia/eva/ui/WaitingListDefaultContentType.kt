/*
 * Ignores its argument and always returns null for any item.
 */
package com.zenritia.eva.ui

internal object WaitingListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
