package com.seltenia.irccore

/**
 * Joins each of the given channels in order.
 */
suspend fun IRCClient.runAutoJoinAfterFirstNamesEnd(channels: List<String>) {
    // Channels are joined in list order, one call at a time; an empty list sends nothing.
    for (ch in channels) {
        commands.join(ch)
    }
}
