/*
 * Splits one raw line into prefix, uppercased command, middle params and trailing text, keeping
 * the original line in the result.
 */
package com.seltenia.irccore

object IRCMessageParser {
    fun parse(rawLine: String): IRCMessage {
        var remaining = rawLine.trimEnd('\r', '\n')
        var prefix: String? = null
        var trailing: String? = null

        if (remaining.startsWith(":")) {
            val prefixEnd = remaining.indexOf(' ')
            if (prefixEnd != -1) {
                prefix = remaining.substring(1, prefixEnd)
                remaining = remaining.substring(prefixEnd + 1)
            }
        }

        // Only the first " :" starts the trailing part, so for "PRIVMSG #a :hi :x" trailing is "hi
        // :x".
        val trailingSep = remaining.indexOf(" :")
        if (trailingSep != -1) {
            trailing = remaining.substring(trailingSep + 2)
            remaining = remaining.substring(0, trailingSep)
        }

        val parts = remaining.split(' ').filter { it.isNotBlank() }
        // A line left empty once prefix and trailing are removed throws IllegalArgumentException.
        val command = parts.firstOrNull()?.uppercase() ?: throw IllegalArgumentException("Invalid IRC line: $rawLine")
        val params = if (parts.size > 1) parts.drop(1) else emptyList()

        return IRCMessage(rawLine, prefix, command, params, trailing)
    }
}
