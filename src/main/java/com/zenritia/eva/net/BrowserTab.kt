/*
 * Immutable value for one tab, where task and thumbnail may be null.
 */
package com.zenritia.eva.net

data class BrowserTab(
    val tabId: String,
    val url: String,
    val title: String,
    val status: String,
    val task: String?,
    val thumbnail: String?,
)
