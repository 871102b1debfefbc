/*
 * Keeps a line's raw text, its plain text and styled segments.
 */
package com.seltenia.irccore

data class IRCFormattedText(
    val rawText: String,
    val plainText: String,
    val segments: List<IRCFormattedSegment>
)
