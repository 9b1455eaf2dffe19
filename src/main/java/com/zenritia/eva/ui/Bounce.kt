package com.zenritia.eva.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

// Pop the scale up, then spring it back to its normal size.
internal suspend fun bounce(popIn: Animatable<Float, AnimationVector1D>) {
    // Overshoots to 122% over 110 ms before settling back.
    popIn.animateTo(1.22f, tween(110))
    // Low damping (0.35) lets the scale wobble around 1 before resting.
    popIn.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 400f))
}
