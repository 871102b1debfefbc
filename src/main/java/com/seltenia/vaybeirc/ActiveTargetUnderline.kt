/*
 * Paints a horizontal line across the full width of the drawing area when built with
 * isActiveTarget true, and nothing otherwise.
 */
package com.seltenia.vaybeirc

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a line along the bottom edge of the active target's tab.
internal class ActiveTargetUnderline(
    private val isActiveTarget: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        if (!isActiveTarget) return
        with(drawScope) {
            val underlineStroke = 2.25.dp.toPx()
            // Centering the 2.25dp stroke 2dp above the bottom keeps its whole width inside the
            // bounds, from 0.875dp to 3.125dp up.
            val underlineY = size.height - 2.dp.toPx()
            drawLine(
                color = Color(0xFFE91E63),
                start = Offset(0f, underlineY),
                end = Offset(size.width, underlineY),
                strokeWidth = underlineStroke,
            )
        }
    }
}
