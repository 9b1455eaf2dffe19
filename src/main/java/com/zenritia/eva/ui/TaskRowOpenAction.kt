/*
 * Binds one task item to the open callback, giving a no-argument click handler.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.AgendaItem

internal class TaskRowOpenAction(
    private val onOpen: (AgendaItem) -> Unit,
    private val item: AgendaItem,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
