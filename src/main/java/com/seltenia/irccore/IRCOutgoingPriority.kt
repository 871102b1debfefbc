/*
 * Two send priorities; queued HIGH lines always go out before NORMAL ones.
 */
package com.seltenia.irccore

enum class IRCOutgoingPriority {
    HIGH,
    NORMAL
}
