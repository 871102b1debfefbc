/*
 * Renders one line of a lazy debug chat list by passing the item at the given index, with the
 * display settings fixed at construction, to IRCFormattedTextView. The theme's primary color is
 * the default text color. Link and email taps go to setter objects that hold the two pending
 * MutableStates.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit

internal class DebugChatLineRow(
    private val items: List<VayBeIRCLine>,
    private val themeMode: String,
    private val appearanceFont: FontFamily,
    private val appearanceMessageFontSize: TextUnit,
    private val appearanceTimestampFormat: String,
    private val appearanceShowTimestamps: Boolean,
    private val currentNick: String,
    private val nickColorSettings: NickColorSettings,
    private val themeColors: AppThemeColors,
    private val pendingOpenUrl: MutableState<String>,
    private val pendingOpenEmail: MutableState<String>
) {
    @Suppress("ComposableLambdaParameterNaming")
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the list must not offer more
        // rows than items.size.
        val line = items[index]
        IRCFormattedTextView(
            line = line,
            themeMode = themeMode,
            appearanceFont = appearanceFont,
            appearanceMessageFontSize = appearanceMessageFontSize,
            appearanceTimestampFormat = appearanceTimestampFormat,
            appearanceShowTimestamps = appearanceShowTimestamps,
            currentNick = currentNick,
            nickColorSettings = nickColorSettings,
            defaultColor = themeColors.primary,
            onOpenUrl = remember { OpenUrlSetter(pendingOpenUrl) },
            onOpenEmail = remember { OpenEmailSetter(pendingOpenEmail) }
        )
    }
}
