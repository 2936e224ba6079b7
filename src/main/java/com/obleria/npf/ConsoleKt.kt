@file:JvmName("ConsoleKt")

package com.obleria.npf

/**
 * The minimum Android System Chrome major version this app's browser surface is willing to rely on.
 * Older versions are reported through [Console]'s `tooOld`.
 */
const val MIN_CHROME: Int = 111
