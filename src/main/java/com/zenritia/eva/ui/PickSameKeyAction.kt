/*
 * A no-argument callback that passes the bound item's key to onPick when invoked.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.InboxItem

internal class PickSameKeyAction(
    private val onPick: (String) -> Unit,
    private val item: InboxItem,
) : () -> Unit {
    override operator fun invoke() {
        onPick(item.key)
    }
}
