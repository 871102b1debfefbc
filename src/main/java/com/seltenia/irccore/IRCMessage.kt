/*
 * Holds one parsed IRC line; nick, user and host are recomputed from the prefix on every read.
 */
package com.seltenia.irccore

data class IRCMessage(
    val raw: String,
    val prefix: String?,
    val command: String,
    val params: List<String>,
    val trailing: String?
) {
    val nick: String? get() = prefix?.substringBefore("!")
    /**
     * For prefix "a!b@c" this yields "b"; without "!" it is null.
     */
    val user: String? get() = prefix?.substringAfter("!", "")?.substringBefore("@")?.ifBlank { null }
    val host: String? get() = prefix?.substringAfter("@", "")?.ifBlank { null }
    val target: String? get() = params.firstOrNull()
    val message: String? get() = trailing
}
