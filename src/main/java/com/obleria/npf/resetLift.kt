package com.obleria.npf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Springs the lift back to zero, suspending until it settles, like settleLift.
 */
internal suspend fun resetLift(lift: Animatable<Float, AnimationVector1D>) {
    lift.animateTo(0f, spring())
}
