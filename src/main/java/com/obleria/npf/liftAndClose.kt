package com.obleria.npf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Slide a page off the top, then actually close it. */
internal suspend fun PointerInputScope.liftAndClose(
    lift: Animatable<Float, AnimationVector1D>,
    tabs: Tabs,
    tab: Tab,
) {
    lift.animateTo(-900.dp.toPx(), tween(200))
    // animateTo suspends until the slide ends; if it is cancelled it throws, so the tab stays
    // open.
    tabs.close(tab)
}
