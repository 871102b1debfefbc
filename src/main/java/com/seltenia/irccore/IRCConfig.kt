/*
 * Immutable connection settings for one IRC session: server, identity, auto-join and notify lists,
 * timeouts and text encoding; realName defaults to the username given.
 */
package com.seltenia.irccore

data class IRCConfig(
    val host: String,
    val port: Int = 6667,
    val useTls: Boolean = false,
    val nick: String,
    val alternativeNick: String? = null,
    val username: String,
    val realName: String = username,
    val password: String? = null,
    val autoJoinChannels: List<String> = emptyList(),
    val notifyList: List<String> = emptyList(),
    val connectTimeoutMs: Int = 15_000,
    val readTimeoutMs: Int = 0,
    val encoding: String = "windows-1254"
)
