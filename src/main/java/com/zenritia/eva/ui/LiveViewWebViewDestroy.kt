/*
 * Returns a callback that destroys whichever WebView it is handed.
 */
package com.zenritia.eva.ui

import android.webkit.WebView

internal fun liveViewWebViewDestroy(): (WebView) -> Unit = { it.destroy() }
