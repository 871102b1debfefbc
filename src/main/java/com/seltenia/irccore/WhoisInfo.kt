/*
 * Groups details about one nick; only nick is required, other fields default to null or an empty
 * channel list.
 */
package com.seltenia.irccore

data class WhoisInfo(
    val nick: String,
    val username: String? = null,
    val host: String? = null,
    val realName: String? = null,
    val channels: List<String> = emptyList(),
    val server: String? = null,
    val idleSeconds: Long? = null
)
