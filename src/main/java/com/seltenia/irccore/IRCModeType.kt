/*
 * Names three kinds of mode: nick, channel and channel user.
 */
package com.seltenia.irccore

enum class IRCModeType {
    NICK_MODE,
    CHANNEL_MODE,
    CHANNEL_USER_MODE
}
