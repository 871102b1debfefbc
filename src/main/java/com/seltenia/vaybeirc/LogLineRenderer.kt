/*
 * Draws one log line in a lazy list, styling it by comparing its index with highlightedLineIndex,
 * so at most one row is highlighted.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Log satırını, vurgulanmışsa arka plan rengi ve iç boşlukla çizer.
internal class LogLineRenderer(
    private val items: List<String>,
    private val highlightedLineIndex: Int?,
    private val highlightColor: Color
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val line = items[index]
        // A null highlightedLineIndex never matches an index, so with no highlight every row takes
        // the plain branch.
        val isHighlighted = highlightedLineIndex == index
        // Background comes before padding, so the highlight color also fills the 6dp by 3dp inset
        // around the text; unhighlighted rows get a transparent background and zero padding,
        // keeping their text flush.
        val rowModifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (isHighlighted) highlightColor else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .padding(
                horizontal = if (isHighlighted) 6.dp else 0.dp,
                vertical = if (isHighlighted) 3.dp else 0.dp
            )
        Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) {
            LogFormattedLine(line, isHighlighted)
        }
    }
}
