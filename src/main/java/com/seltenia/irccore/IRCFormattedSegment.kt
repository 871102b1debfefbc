/*
 * Pairs one run of text with the style applied to it.
 */
package com.seltenia.irccore

data class IRCFormattedSegment(
    val text: String,
    val style: IRCTextStyle
)
