/*
 * Holds the screenshot, screen text and package captured by NylaSession, with the capture time in
 * at.
 */
package com.zenritia.eva.assist

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow

object AssistContext {
    val screenshot = MutableStateFlow<Bitmap?>(null)
    @Volatile var screenText: String = ""
    @Volatile var app: String = ""
    @Volatile var at: Long = 0
    fun clear() { screenshot.value = null; screenText = ""; app = ""; at = 0 }
    /**
     * True under 15 seconds after at; a cleared at of 0 makes it false.
     */
    fun fresh() = System.currentTimeMillis() - at < 15_000
}
