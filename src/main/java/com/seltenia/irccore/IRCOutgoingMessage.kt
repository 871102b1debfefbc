/*
 * Holds one outgoing protocol line and its send priority, NORMAL by default.
 */
package com.seltenia.irccore

data class IRCOutgoingMessage(
    val line: String,
    val priority: IRCOutgoingPriority = IRCOutgoingPriority.NORMAL
)
