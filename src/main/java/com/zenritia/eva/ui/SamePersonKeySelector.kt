/*
 * Uses an inbox item's key as its identity.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.InboxItem

internal object SamePersonKeySelector : (InboxItem) -> Any? {
    override operator fun invoke(item: InboxItem): Any? = item.key
}
