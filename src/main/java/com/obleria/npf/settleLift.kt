package com.obleria.npf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Spring the lifted page back to its resting position. */
internal suspend fun settleLift(
    lift: Animatable<Float, AnimationVector1D>,
) {
    // Zero is the resting offset; the spring starts from the current velocity.
    lift.animateTo(0f, spring())
}
