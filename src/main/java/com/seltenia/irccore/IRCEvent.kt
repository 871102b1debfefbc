/*
 * Defines the closed set of immutable event values for an IRC connection: raw lines, state
 * changes, errors, parsed messages, membership and mode changes, and lookup results. The base
 * class is sealed, so a Kotlin when over an event can be checked for exhaustiveness, and adding a
 * subtype makes every such when handle it. Every subtype is a data class, so events compare and
 * hash by their fields.
 */
package com.seltenia.irccore

sealed class IRCEvent {
    data class StateChanged(val state: IRCConnectionState) : IRCEvent()

    data class Error(val throwable: Throwable) : IRCEvent()

    /**
     * Holds the line unparsed, so two events with the same text are equal.
     */
    data class RawIncoming(val line: String) : IRCEvent()
    data class RawOutgoing(val line: String) : IRCEvent()
    data class MessageReceived(val message: IRCMessage) : IRCEvent()

    /**
     * Carries the text both plain and as formatted text; the sender fields may be null.
     */
    data class PrivateMessage(
        val fromNick: String?,
        val hostmask: String?,
        val target: String?,
        val text: String,
        val formattedText: IRCFormattedText
    ) : IRCEvent()

    data class Notice(
        val from: String?,
        val target: String?,
        val text: String,
        val formattedText: IRCFormattedText,
        val isServerNotice: Boolean = false
    ) : IRCEvent()

    data class Joined(val nick: String?, val hostmask: String?, val channel: String, val isMe: Boolean) : IRCEvent()

    data class Parted(
        val nick: String?,
        val hostmask: String?,
        val channel: String,
        val reason: String?,
        val prefix: String? = null
    ) : IRCEvent()

    /**
     * If the caller omits channels and prefixesByChannel, they are empty, so the event then
     * carries no channel information.
     */
    data class UserQuit(
        val nick: String?,
        val hostmask: String?,
        val reason: String?,
        val channels: List<String> = emptyList(),
        val prefixesByChannel: Map<String, String> = emptyMap()
    ) : IRCEvent()

    data class UserNickChanged(
        val oldNick: String?,
        val newNick: String,
        val hostmask: String?,
        val channels: List<String> = emptyList()
    ) : IRCEvent()

    /**
     * The timestamp default is read when each instance is built, so two otherwise identical topic
     * events built a millisecond apart are not equal.
     */
    data class TopicChanged(
        val channel: String,
        val byNick: String?,
        val byHostmask: String?,
        val topic: String,
        val formattedTopic: IRCFormattedText,
        val timestampMillis: Long = System.currentTimeMillis()
    ) : IRCEvent()

    data class ModeChanged(
        val target: String,
        val byNick: String?,
        val mode: String,
        val args: List<String>,
        val type: IRCModeType
    ) : IRCEvent()

    data class UserKicked(
        val channel: String,
        val targetNick: String,
        val byNick: String?,
        val reason: String?
    ) : IRCEvent()

    data class ChannelStateChanged(val channel: String, val state: IRCChannelState) : IRCEvent()

    data class NamesReceived(val channel: String, val users: List<IRCChannelUser>) : IRCEvent()

    data class WatchStatusChanged(
        val nick: String,
        val username: String?,
        val host: String?,
        val timestamp: Long?,
        val isOnline: Boolean,
        val rawCode: String
    ) : IRCEvent()

    data class Whois(val info: WhoisInfo) : IRCEvent()

    data class InitialNickRejected(val rejectedNick: String) : IRCEvent()
}
