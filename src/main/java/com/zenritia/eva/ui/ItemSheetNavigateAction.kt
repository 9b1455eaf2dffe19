/*
 * Opens a navigation view for the item's location. The location is URI-encoded, so spaces and
 * symbols stay inside the query.
 */
package com.zenritia.eva.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.zenritia.eva.net.AgendaItem

internal class ItemSheetNavigateAction(
    private val context: Context,
    private val item: AgendaItem,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(item.location))))
    }
}
