/*
 * One chat row for display: its target, prefix, formatted text and timestamp, plus optional row
 * colours and corner radius. The id and the timestamp are filled in at construction unless they
 * are passed in.
 */
package com.seltenia.vaybeirc

import com.seltenia.irccore.IRCFormattedText

data class VayBeIRCLine(
    val id: Long = nextRuntimeLineId(),
    val target: String,
    val prefix: String = "",
    val formattedText: IRCFormattedText,
    val isGlobal: Boolean = false,
    val timestampMillis: Long = System.currentTimeMillis(),
    val colorizeTimestamp: Boolean = false,
    val timestampColor: Int? = null,
    val showTimestamp: Boolean = true,
    val rowBackgroundColor: Int? = null,
    val rowBorderColor: Int? = null,
    val rowBorderRadiusDp: Float = 5f
)
