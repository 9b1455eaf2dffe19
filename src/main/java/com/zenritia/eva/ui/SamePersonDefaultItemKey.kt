/*
 * Key function that ignores its argument and always returns null.
 */
package com.zenritia.eva.ui

object SamePersonDefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
