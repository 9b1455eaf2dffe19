/*
 * Draws the icon in white, centered inside a filled circle of the given size, using the
 * Tints.forIcon color unless a color is passed.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A white glyph inside a colored circular badge.
 * The badge color defaults to the per-icon tint from [Tints.forIcon].
 */
@Composable
fun ColorIcon(
    icon: ImageVector,
    color: Color = Tints.forIcon(icon),
    size: Dp = 34.dp,
    modifier: Modifier = Modifier,
) {
    // Size and circular background are chained after the caller's modifier.
    Box(
        modifier = modifier
            .size(size)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 54% of the badge, so the default 34.dp badge holds an 18.36.dp icon; with a
        // null contentDescription it gets no spoken label.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.54f),
            tint = Color.White,
        )
    }
}
