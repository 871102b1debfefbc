/*
 * Pairs a numeric IRC color code with its display label.
 */
package com.seltenia.vaybeirc

internal data class IRCColorOption(
    val code: Int,
    val label: String
)
