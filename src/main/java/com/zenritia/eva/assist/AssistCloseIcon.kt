/*
 * Draws an outlined close icon labelled "Close", tinted with the ink colour at 60 percent opacity.
 */
package com.zenritia.eva.assist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenritia.eva.ui.ink

@Composable
fun AssistCloseIcon() =
    Icon(Icons.Outlined.Close, "Close", tint = ink.copy(alpha = 0.6f))
