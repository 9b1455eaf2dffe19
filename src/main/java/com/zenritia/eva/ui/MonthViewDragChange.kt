/*
 * A pointer drag callback that adds each delta to the shared drag total, which MonthViewDragEnd
 * later reads and resets.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

class MonthViewDragChange(
    val drag: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, delta: Float) {
        drag.value += delta
    }
}
