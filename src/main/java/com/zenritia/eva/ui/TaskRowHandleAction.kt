/*
 * Binds one task item to the handle callback, giving a no-argument click handler.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.AgendaItem

internal class TaskRowHandleAction(
    private val onHandle: (AgendaItem) -> Unit,
    private val item: AgendaItem,
) : () -> Unit {
    override fun invoke() = onHandle(item)
}
