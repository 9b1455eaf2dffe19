/*
 * Defines the app's tabs, each pairing a display label with an outlined Material icon and a tint
 * color.
 */
package com.zenritia.eva.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector, val tint: Color) {
    /**
     * Constant names differ from labels: Home shows as Calendar and Text as Messages.
     */
    Home("Calendar", Icons.Outlined.CalendarMonth, accent),
    Text("Messages", Icons.Outlined.ChatBubbleOutline, accent),
    Browser("Browser", Icons.Outlined.Language, accent),
    /**
     * All four tabs pass the same accent tint, so tint alone never tells tabs apart.
     */
    Settings("Settings", Icons.Outlined.Settings, accent),
}
