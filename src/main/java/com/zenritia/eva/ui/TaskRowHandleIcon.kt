package com.zenritia.eva.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TaskRowHandleIcon(
    private val me: String,
) : Function2<Composer, Int, kotlin.Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The content description starts with the name in me, so screen readers announce who will
        // handle it.
        Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = me + ", handle this", modifier = Modifier.size(size = 20.dp), tint = accent, composer = composer, changed = 384)
    }
}
