/*
 * Composer formatting: null color codes mean unset; bold, italic and underline start off.
 */
package com.seltenia.vaybeirc

internal data class ChatComposerFormatState(
    val foregroundColorCode: Int? = null,
    val backgroundColorCode: Int? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false
)
