/*
 * Pairs a state string with a tab list; waitingSignIn defaults to false.
 */
package com.zenritia.eva.net

data class BrowserStatus(
    val state: String,
    val tabs: List<BrowserTab>,
    val waitingSignIn: Boolean = false,
)
