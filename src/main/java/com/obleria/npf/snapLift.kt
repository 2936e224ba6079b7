package com.obleria.npf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Jump the lift to [to] without animating. */
internal suspend fun snapLift(lift: Animatable<Float, AnimationVector1D>, to: Float) {
    // snapTo stops any running animation and sets the value at once.
    lift.snapTo(to)
}
