/*
 * Always yields a null key, ignoring the item passed in.
 */
package com.zenritia.eva.ui

internal object WaitingListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
