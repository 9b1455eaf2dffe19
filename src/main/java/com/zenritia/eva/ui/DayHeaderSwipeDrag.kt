/*
 * Adds each drag delta to a shared float, giving a running total that a swipe-end handler can test
 * and reset.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

private class DayHeaderSwipeDrag(private val drag: MutableState<Float>) :
    (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, d: Float) {
        drag.value += d
    }
}
