package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

/** A settings row that opens a sub-page. */

internal class SettingsPageHelp(private val page: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Stores the page title string; whatever reads page must match this exact text.
        page.value = "Help"
    }
}
