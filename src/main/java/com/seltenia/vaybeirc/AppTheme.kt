package com.seltenia.vaybeirc

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val lightAppThemeColors = AppThemeColors(
    screenBackground = Color(0xFFF4F4F7),
    cardBackground = Color(0xFFFFFFFF),
    inputBackground = Color(0xFFFFFFFF),
    primaryText = Color(0xFF1C1B22),
    secondaryText = Color(0xFF4A4856),
    mutedText = Color(0xFF7A7886),
    divider = Color(0xFFE2E1E8),
    border = Color(0xFFC8C6D2),
    primary = Color(0xFF31303C)
)

private val darkAppThemeColors = AppThemeColors(
    screenBackground = Color(0xFF1B1A21),
    cardBackground = Color(0xFF26252E),
    inputBackground = Color(0xFF2E2D37),
    primaryText = Color(0xFFEDECF2),
    secondaryText = Color(0xFFC4C2CE),
    mutedText = Color(0xFF8E8C99),
    divider = Color(0xFF3A3944),
    border = Color(0xFF52505E),
    primary = Color(0xFFDCDAF0)
)

/**
 * "dark" gives the dark palette; any other mode, "light" included, gives the light one.
 */
internal fun getAppThemeColors(themeMode: String): AppThemeColors {
    return if (themeMode == "dark") darkAppThemeColors else lightAppThemeColors
}

internal fun getDialogContainerColor(themeMode: String): Color {
    return getAppThemeColors(themeMode).cardBackground
}

/**
 * Each screen provides the palette of its theme mode; outside a screen the light one applies.
 */
internal val LocalAppThemeColors: ProvidableCompositionLocal<AppThemeColors> =
    staticCompositionLocalOf { getAppThemeColors("light") }

@Composable
internal fun currentAppThemeColors(): AppThemeColors = LocalAppThemeColors.current

/**
 * Text fields follow the screen's palette, so their text stays readable in the dark theme too.
 */
@Composable
internal fun appOutlinedTextFieldColors(): TextFieldColors {
    val colors = currentAppThemeColors()
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.primaryText,
        unfocusedTextColor = colors.primaryText,
        focusedContainerColor = colors.inputBackground,
        unfocusedContainerColor = colors.inputBackground,
        focusedBorderColor = colors.primary,
        unfocusedBorderColor = colors.border,
        focusedLabelColor = colors.primary,
        unfocusedLabelColor = colors.secondaryText,
        cursorColor = colors.primary
    )
}
