/*
 * Reports the bound item as completed, and only then dismisses the sheet.
 */
package com.zenritia.eva.ui

import com.zenritia.eva.net.AgendaItem

internal class ItemSheetCompleteAction(
    private val onComplete: (AgendaItem) -> Unit,
    private val item: AgendaItem,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onComplete(item)
        onDismiss()
    }
}
