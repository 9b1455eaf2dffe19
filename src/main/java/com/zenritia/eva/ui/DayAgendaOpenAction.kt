/*
 * Binds one agenda item to the open callback, giving a no-argument click handler.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.AgendaItem

internal class DayAgendaOpenAction(
    private val onOpen: (AgendaItem) -> Unit,
    private val e: AgendaItem,
) : () -> Unit {
    override fun invoke() = onOpen(e)
}
