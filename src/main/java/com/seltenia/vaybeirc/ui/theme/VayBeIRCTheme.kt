package com.seltenia.vaybeirc.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The dark slate of the app's bars and screen background.
 */
object VayBeIRCColors {
    val Background = Color(0xFF31303C)
}

/**
 * Plain Material 3 theme; the screens take their own colours from AppThemeColors.
 */
@Composable
fun VayBeIRCTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
