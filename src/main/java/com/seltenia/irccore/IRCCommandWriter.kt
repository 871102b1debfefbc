/*
 * Builds IRC command lines and hands each one to the injected sendRaw with a priority.
 * Registration (PASS, NICK, USER), PING, PONG, QUIT and PROTOCTL go at HIGH priority, while JOIN,
 * PART, PRIVMSG, NOTICE and WHOIS go at NORMAL. Commands that carry free text are passed through
 * IRCLineLimit.splitTrailingCommand, using the charset read from charsetProvider at that call.
 * Each line it returns is sent in order.
 */
package com.seltenia.irccore

import java.nio.charset.Charset

class IRCCommandWriter(
    private val charsetProvider: () -> Charset,
    private val sendRaw: suspend (String, IRCOutgoingPriority) -> Unit,
) {

    suspend fun pass(password: String) =
        sendRaw("PASS $password", IRCOutgoingPriority.HIGH)

    suspend fun nick(nick: String) =
        sendRaw("NICK $nick", IRCOutgoingPriority.HIGH)

    suspend fun user(username: String, realName: String) =
        sendRaw(
            "USER $username 0 * :$realName",
            IRCOutgoingPriority.HIGH,
        )

    suspend fun join(channel: String, key: String? = null) {
        // An empty or blank key counts as no key, so join("#a", "") sends "JOIN #a".
        val command = if (key.isNullOrBlank()) {
            "JOIN $channel"
        } else {
            "JOIN $channel $key"
        }

        sendRaw(command, IRCOutgoingPriority.NORMAL)
    }

    suspend fun part(channel: String, reason: String? = null) {
        // A null or blank reason sends a bare PART and skips the splitting step.
        if (reason.isNullOrBlank()) {
            sendRaw("PART $channel", IRCOutgoingPriority.NORMAL)
            return
        }

        val charset = charsetProvider()

        // A long reason is split into several lines that fit the IRC line limit.
        IRCLineLimit.splitTrailingCommand(
            commandPrefix = "PART $channel",
            text = reason,
            charset = charset,
        ).forEach { line ->
            sendRaw(line, IRCOutgoingPriority.NORMAL)
        }
    }

    suspend fun privmsg(target: String, text: String) {
        val charset = charsetProvider()

        IRCLineLimit.splitTrailingCommand(
            commandPrefix = "PRIVMSG $target",
            text = text,
            charset = charset,
        ).forEach { line ->
            sendRaw(line, IRCOutgoingPriority.NORMAL)
        }
    }

    suspend fun notice(target: String, text: String) {
        val charset = charsetProvider()

        IRCLineLimit.splitTrailingCommand(
            commandPrefix = "NOTICE $target",
            text = text,
            charset = charset,
        ).forEach { line ->
            sendRaw(line, IRCOutgoingPriority.NORMAL)
        }
    }

    suspend fun pong(token: String) =
        sendRaw("PONG :$token", IRCOutgoingPriority.HIGH)

    suspend fun ping(token: String) =
        sendRaw("PING :$token", IRCOutgoingPriority.HIGH)

    suspend fun whois(nick: String) =
        sendRaw("WHOIS $nick", IRCOutgoingPriority.NORMAL)

    suspend fun quit(reason: String = "VayBeIRC disconnected") {
        val charset = charsetProvider()

        // Unlike PART, every split line of the quit reason is sent at HIGH priority.
        IRCLineLimit.splitTrailingCommand(
            commandPrefix = "QUIT",
            text = reason,
            charset = charset,
        ).forEach { line ->
            sendRaw(line, IRCOutgoingPriority.HIGH)
        }
    }

    suspend fun protoctl(vararg options: String) {
        // No options sends nothing.
        if (options.isNotEmpty()) {
            // Options are joined by single spaces, so ("NAMESX", "UHNAMES") sends "PROTOCTL NAMESX
            // UHNAMES".
            sendRaw(
                "PROTOCTL ${options.joinToString(" ")}",
                IRCOutgoingPriority.HIGH,
            )
        }
    }
}
