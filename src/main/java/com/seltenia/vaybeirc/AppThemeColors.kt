/*
 * Groups one theme's nine colors: three backgrounds, three text shades, divider, border and
 * primary accent.
 */
package com.seltenia.vaybeirc

import androidx.compose.ui.graphics.Color

internal data class AppThemeColors(
    val screenBackground: Color,
    val cardBackground: Color,
    val inputBackground: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val mutedText: Color,
    val divider: Color,
    val border: Color,
    val primary: Color
)
