/*
 * Three states a connection can report: connected, disconnected, reconnecting.
 */
package com.seltenia.irccore

enum class IRCConnectionState {
    CONNECTED,
    DISCONNECTED,
    RECONNECTING
}
