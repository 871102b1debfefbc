package com.seltenia.vaybeirc

import com.seltenia.irccore.IRCFormattedText
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val MAX_MESSAGES_PER_TARGET = 500

private val runtimeLineIdCounter = AtomicLong(1L)

private val activeTargetHistory = mutableListOf<String>()
private val activeTargetHistoryLock = Any()

/**
 * Ids start at 1 and stay unique across threads.
 */
internal fun nextRuntimeLineId(): Long = runtimeLineIdCounter.getAndIncrement()

/**
 * The one source of chat state shared by the activity and the service. Every change goes through
 * _state.update, so writers on the UI thread, Dispatchers.IO and the service never lose an update.
 */
object VayBeIRCRuntimeStore {
    private val _state = MutableStateFlow(VayBeIRCRuntimeState())
    val state: StateFlow<VayBeIRCRuntimeState> = _state.asStateFlow()

    /**
     * Clears every window, message, nick list and the ban list; the radio keeps playing.
     */
    fun resetForFreshRuntime(baseNick: String) {
        synchronized(activeTargetHistoryLock) { activeTargetHistory.clear() }
        _state.update {
            VayBeIRCRuntimeState(currentNick = baseNick, radioPlaying = it.radioPlaying, radioLoading = it.radioLoading)
        }
    }

    /**
     * The window being viewed is never marked unread, so its attention goes back to NORMAL.
     */
    fun setActiveTarget(target: String) {
        synchronized(activeTargetHistoryLock) {
            activeTargetHistory.removeAll { ircEquals(it, target) }
            activeTargetHistory.add(target)
        }
        _state.update {
            it.copy(activeTarget = target, attentionStates = it.attentionStates - attentionKey(target))
        }
    }

    /**
     * Appends to the target's list, creating it if missing, and keeps the last
     * MAX_MESSAGES_PER_TARGET lines.
     */
    fun appendFormattedMessage(
        target: String,
        prefix: String,
        formattedText: IRCFormattedText,
        isGlobal: Boolean = false,
        colorizeTimestamp: Boolean = false,
        timestampColor: Int? = null,
        showTimestamp: Boolean = true,
        rowBackgroundColor: Int? = null,
        rowBorderColor: Int? = null,
        rowBorderRadiusDp: Float = 5f
    ) {
        val line = VayBeIRCLine(
            target = target,
            prefix = prefix,
            formattedText = formattedText,
            isGlobal = isGlobal,
            colorizeTimestamp = colorizeTimestamp,
            timestampColor = timestampColor,
            showTimestamp = showTimestamp,
            rowBackgroundColor = rowBackgroundColor,
            rowBorderColor = rowBorderColor,
            rowBorderRadiusDp = rowBorderRadiusDp
        )
        _state.update {
            val lines = (it.messagesByTarget[target].orEmpty() + line).takeLast(MAX_MESSAGES_PER_TARGET)
            it.copy(messagesByTarget = it.messagesByTarget + (target to lines))
        }
    }

    /**
     * HIGHLIGHT is never lowered to UNREAD.
     */
    fun markTargetUnread(target: String, highlight: Boolean) {
        val key = attentionKey(target)
        _state.update {
            val current = it.attentionStates[key]
            val next = when {
                highlight -> VayBeTargetAttentionState.HIGHLIGHT
                current == VayBeTargetAttentionState.HIGHLIGHT -> current
                else -> VayBeTargetAttentionState.UNREAD
            }
            it.copy(attentionStates = it.attentionStates + (key to next))
        }
    }

    fun getNickItems(target: String): List<VayBeIRCNickItem> {
        val nickLists = _state.value.channelNickItemsByTarget
        return nickLists[target] ?: nickLists.entries.firstOrNull { ircEquals(it.key, target) }?.value.orEmpty()
    }

    fun setCurrentNick(nick: String) {
        _state.update { it.copy(currentNick = nick) }
    }

    fun setConnectionAlive(alive: Boolean) {
        _state.update { it.copy(connectionAlive = alive) }
    }

    fun setDebugState(value: String) {
        _state.update { it.copy(debugState = value) }
    }

    fun setPingText(text: String) {
        _state.update { it.copy(pingText = text) }
    }

    /**
     * Does not change the active target; the caller activates the window itself.
     */
    fun addPrivateTarget(nick: String) {
        _state.update {
            if (it.privateTargets.any { existing -> ircEquals(existing, nick) }) return@update it
            it.copy(
                privateTargets = it.privateTargets + nick,
                messagesByTarget = it.messagesByTarget + (nick to it.messagesByTarget[nick].orEmpty())
            )
        }
    }

    /**
     * Adds a channel the server confirmed we joined; an existing window keeps its lines.
     */
    fun addJoinedTarget(channel: String) {
        _state.update {
            if (it.joinedTargets.any { existing -> ircEquals(existing, channel) }) return@update it
            it.copy(
                joinedTargets = it.joinedTargets + channel,
                messagesByTarget = it.messagesByTarget + (channel to it.messagesByTarget[channel].orEmpty())
            )
        }
    }

    fun removeJoinedTarget(channel: String) {
        removeTarget(channel)
    }

    fun removePrivateTarget(nick: String) {
        removeTarget(nick)
    }

    /**
     * Nick lists are keyed by the stored channel spelling.
     */
    fun setNickItems(channel: String, items: List<VayBeIRCNickItem>) {
        _state.update {
            val key = it.joinedTargets.firstOrNull { joined -> ircEquals(joined, channel) } ?: channel
            it.copy(channelNickItemsByTarget = it.channelNickItemsByTarget + (key to items))
        }
    }

    fun setRadioState(playing: Boolean, loading: Boolean) {
        _state.update { it.copy(radioPlaying = playing, radioLoading = loading) }
    }

    fun bumpDurtVisualTick() {
        _state.update { it.copy(durtVisualTick = it.durtVisualTick + 1) }
    }

    fun setOperLoggedIn(value: Boolean) {
        _state.update { it.copy(operLoggedIn = value) }
    }

    /**
     * Called before MODE +b goes out, so the store is ready before any reply can arrive.
     */
    fun startBanListRequest(channel: String) {
        _state.update {
            it.copy(
                banListRequestActive = true,
                banListLoading = true,
                banListChannel = channel,
                banListEntries = emptyList()
            )
        }
    }

    fun addBanListEntry(entry: VayBeIRCBanListEntry) {
        _state.update { it.copy(banListEntries = it.banListEntries + entry) }
    }

    fun finishBanListRequest() {
        _state.update { it.copy(banListRequestActive = false, banListLoading = false) }
    }

    fun removeBanListEntry(channel: String, mask: String) {
        _state.update {
            it.copy(banListEntries = it.banListEntries.filterNot { entry ->
                ircEquals(entry.channel, channel) && entry.mask == mask
            })
        }
    }

    fun hideBanList() {
        _state.update {
            it.copy(
                banListRequestActive = false,
                banListLoading = false,
                banListChannel = "",
                banListEntries = emptyList()
            )
        }
    }

    /**
     * Drops the window with its lines, attention and nick list. If it was active, the most
     * recently viewed window still listed becomes active, else Status.
     */
    private fun removeTarget(target: String) {
        val history = synchronized(activeTargetHistoryLock) {
            activeTargetHistory.removeAll { ircEquals(it, target) }
            activeTargetHistory.toList()
        }
        _state.update {
            val joined = it.joinedTargets.filterNot { existing -> ircEquals(existing, target) }
            val private = it.privateTargets.filterNot { existing -> ircEquals(existing, target) }
            val nextActive = if (ircEquals(it.activeTarget, target)) {
                history.lastOrNull { candidate ->
                    (joined + private).any { existing -> ircEquals(existing, candidate) }
                } ?: it.statusTarget
            } else {
                it.activeTarget
            }
            it.copy(
                joinedTargets = joined,
                privateTargets = private,
                activeTarget = nextActive,
                messagesByTarget = it.messagesByTarget.filterKeys { key -> !ircEquals(key, target) },
                attentionStates = it.attentionStates - attentionKey(target),
                channelNickItemsByTarget = it.channelNickItemsByTarget.filterKeys { key -> !ircEquals(key, target) }
            )
        }
    }

    /**
     * The chat list reads attention with target.trim().lowercase().
     */
    private fun attentionKey(target: String): String = target.trim().lowercase()
}
