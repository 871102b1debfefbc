/*
 * Holds one channel's name, users, topic and flags; every field is val, so changes need copy().
 */
package com.seltenia.irccore

data class IRCChannelState(
    val name: String,
    val users: List<IRCChannelUser> = emptyList(),
    val topic: String? = null,
    val joined: Boolean = false,
    val namesLoaded: Boolean = false
)
