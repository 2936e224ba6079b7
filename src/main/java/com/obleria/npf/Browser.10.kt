/*
 * Three private composables draw outline icons on a Canvas: a 2x2 grid of squares, a monitor on a
 * stand, and a globe. Each one scales its geometry from the canvas's shorter side. The tile and
 * monitor icons use a 24-unit design grid anchored at the top-left corner, while the globe is
 * centred on the canvas.
 */
package com.obleria.npf

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
private fun PagesIcon(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // One design unit is a 24th of the shorter side, so on a 48x30 canvas u is 1.25 and the
        // icon fills the top-left 30x30 region.
        val u = size.minDimension / 24f
        val sw = 1.8f * u
        val style = Stroke(width = sw, join = androidx.compose.ui.graphics.StrokeJoin.Round)
        // 2x2 grid of outlined squares
        for (x in listOf(4f, 13f)) for (y in listOf(4f, 13f)) {
            // Squares start at 4 and 13 and are 7 units wide, so they span 4..11 and 13..20,
            // leaving a 2-unit gap.
            val s = 7f * u
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(x * u, y * u), size = androidx.compose.ui.geometry.Size(s, s), style = style)
        }
    }
}

@Composable
private fun Screen(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        val u = size.minDimension / 24f
        val style = Stroke(width = 1.8f * u, join = androidx.compose.ui.graphics.StrokeJoin.Round)

        // The frame runs from x 2 to 22 and y 4 to 17, so the stem drawn below starts exactly on
        // its bottom edge.
        val w = 20f * u
        val h = 13f * u

        drawRoundRect(
            color,
            topLeft = androidx.compose.ui.geometry.Offset(2.0f * u, 4.0f * u),
            size = androidx.compose.ui.geometry.Size(w, h),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * u, 1.5f * u),
            style = style
        )

        // stand/stem at the bottom
        drawLine(
            color,
            start = androidx.compose.ui.geometry.Offset(12f * u, 17.0f * u),
            end = androidx.compose.ui.geometry.Offset(12f * u, 20f * u),
            strokeWidth = style.width
        )

        // base
        drawLine(
            color,
            start = androidx.compose.ui.geometry.Offset(8f * u, 20f * u),
            end = androidx.compose.ui.geometry.Offset(16f * u, 20f * u),
            strokeWidth = style.width
        )
    }
}

@Composable
private fun Globe(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // The radius is half the shorter side and the stroke is centred on the path, so half of
        // each stroke lies outside the canvas.
        val s = size.minDimension / 2f
        val sw = s * 0.08f
        val style = Stroke(width = sw)
        drawCircle(color, radius = s, style = style)
        // longitude ellipse
        val cx = center.x; val cy = center.y
        drawOval(color, topLeft = androidx.compose.ui.geometry.Offset(cx - s * 0.45f, cy - s), size = androidx.compose.ui.geometry.Size(s * 0.9f, s * 2f), style = style)
        // equator
        drawLine(color, start = androidx.compose.ui.geometry.Offset(cx - s, cy), end = androidx.compose.ui.geometry.Offset(cx + s, cy), strokeWidth = sw)
        // lat lines
        drawLine(color, start = androidx.compose.ui.geometry.Offset(cx - s * 0.87f, cy - s * 0.5f), end = androidx.compose.ui.geometry.Offset(cx + s * 0.87f, cy - s * 0.5f), strokeWidth = sw)
        // At y = ±0.5s the circle's half-width is √(1 − 0.25) ≈ 0.87s, so both latitude lines end
        // on the outline.
        drawLine(color, start = androidx.compose.ui.geometry.Offset(cx - s * 0.87f, cy + s * 0.5f), end = androidx.compose.ui.geometry.Offset(cx + s * 0.87f, cy + s * 0.5f), strokeWidth = sw)
    }
}
