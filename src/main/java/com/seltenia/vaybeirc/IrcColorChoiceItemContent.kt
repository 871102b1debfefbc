/*
 * Draws one color-choice list row, marking the code at the given index as selected when it equals
 * selectedCode.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Renk seçim listesinde her IRC renk kodu için seçenek satırını çizer.
internal class IrcColorChoiceItemContent(
    private val items: List<Int>,
    private val selectedCode: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val code = items[index]
        val selected = selectedCode == code
        // Keyed on onSelect and code, so the same click lambda survives recompositions until
        // either changes.
        val onClick = remember(onSelect, code) { { onSelect(code) } }
        SettingsIRCColorOptionRow(code, selected, onClick)
    }
}
