package com.zenritia.eva.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** JS bridge: the page calls back to hand back, to close, or to change the view mode; each runs on the main thread. */
internal class LiveViewBridge(
    private val onHandBack: () -> Unit,
    private val onClose: () -> Unit,
    private val onViewMode: (String) -> Unit,
) {
    /**
     * JavaScript calls arrive off the main thread, so each callback is posted to the main looper
     * before touching UI.
     */
    private val main = Handler(Looper.getMainLooper())
    @JavascriptInterface fun handBack() { main.post(onHandBack) }
    @JavascriptInterface fun close() { main.post(onClose) }
    @JavascriptInterface fun viewMode(mode: String) { main.post { onViewMode(mode) } }
}
