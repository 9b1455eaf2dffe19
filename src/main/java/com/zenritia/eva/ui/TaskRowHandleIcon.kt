/*
 * Draws the handle icon at 20dp with the accent tint. Screen readers announce the me string
 * followed by ", handle this".
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TaskRowHandleIcon(
    private val me: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = me + ", handle this", modifier = Modifier.size(size = 20.dp), tint = accent)
    }
}
