package com.seltenia.vaybeirc

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.seltenia.irccore.IRCFormattedSegment
import com.seltenia.irccore.IRCFormattedText
import com.seltenia.irccore.IRCTextFormatter
import com.seltenia.irccore.IRCTextStyle

/**
 * Holds the login and session flags for the current connection and mirrors targets from
 * VayBeIRCRuntimeStore into Compose state lists.
 */
class MainActivity : ComponentActivity() {
    private var appExiting = false
    private var nickServIdentifySent = false
    private var nickServIdentifySentAtMillis = 0L
    private val statusTarget = "(status)"
    private val activeTarget = mutableStateOf(statusTarget)
    private val joinedTargets = mutableStateListOf<String>()
    private val privateTargets = mutableStateListOf<String>()
    /**
     * Starts at creation time, so idle seconds count from startup until the first message is sent.
     */
    private var lastServerMessageSentMillis: Long = System.currentTimeMillis()
    private val pingTextState = mutableStateOf(IRC_LATENCY_IDLE_TEXT)
    private val showLoginScreenState = mutableStateOf(true)
    private val loginFormState = mutableStateOf(IRCLoginForm())
    private val loginErrorState = mutableStateOf<String?>(null)

    private fun hasRestorableChatRuntime(): Boolean {
        // Chat can be restored if any joined or private target exists or any target holds at least
        // one message; empty message lists alone do not count.
        val runtimeState = VayBeIRCRuntimeStore.state.value
        return runtimeState.joinedTargets.isNotEmpty() ||
            runtimeState.privateTargets.isNotEmpty() ||
            runtimeState.messagesByTarget.values.any { messages -> messages.isNotEmpty() }
    }

    private fun connectWithLoginForm(
        form: IRCLoginForm,
        resetRuntime: Boolean = true,
        reconnectFromExistingWindows: Boolean = false
    ) {
        val cleanNick = form.nick.trim()

        // The nick is trimmed before the blank check, so a nick of only spaces is rejected and the
        // trimmed value is what gets saved.
        if (cleanNick.isBlank()) {
            loginErrorState.value = "Nick boş bırakılamaz."
            return
        }

        // These flags are cleared on every connect so the NickServ identify step can run again for
        // this connection.
        appExiting = false
        nickServIdentifySent = false
        nickServIdentifySentAtMillis = 0L

        val sanitizedForm = sanitizeLoginForm(form.copy(nick = cleanNick))

        loginFormState.value = sanitizedForm
        loginErrorState.value = null

        val statusText = if (reconnectFromExistingWindows) "Tekrar bağlanıyor..." else "Bağlantı kuruluyor..."

        // A reconnect always keeps the existing windows, even when resetRuntime is true; only a
        // fresh connect clears the runtime.
        if (resetRuntime && !reconnectFromExistingWindows) {
            resetRuntimeForNewConnection()
            VayBeIRCRuntimeStore.resetForFreshRuntime(sanitizedForm.nick)
        } else {
            prepareReconnectWithoutClearingWindows(sanitizedForm.nick)
        }

        sendConnectCommandToVayBeService(
            form = sanitizedForm,
            statusText = statusText
        )

        showLoginScreenState.value = false
        markChatSessionOpened(true)
        updateVayBeForegroundService(statusText)
    }

    private fun getCurrentIRCNickSafe(): String {
        val runtimeNick = VayBeIRCRuntimeStore.state.value.currentNick
        // Falls back from the runtime nick to the login form nick and then to "VayBeUser", so the
        // result is never blank.
        return runtimeNick.ifBlank {
            loginFormState.value.nick.ifBlank { "VayBeUser" }
        }
    }

    private fun getCurrentActiveTarget(): String {
        val runtimeTarget = VayBeIRCRuntimeStore.state.value.activeTarget
        return runtimeTarget.ifBlank {
            activeTarget.value.ifBlank { statusTarget }
        }
    }

    private fun markTargetUnread(target: String, highlight: Boolean) {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) return

        VayBeIRCRuntimeStore.markTargetUnread(cleanTarget, highlight)
    }

    private fun messageMentionsMe(text: String): Boolean {
        val nick = getCurrentIRCNickSafe()
        if (nick.isBlank()) return false

        // Splitting on punctuation lets "ali:" or "(ali)" count as a mention, while each token is
        // compared whole, so "alice" does not match the nick "ali".
        val tokens = text.split(
            " ",
            ",",
            ":",
            ";",
            ".",
            "!",
            "?",
            "\t",
            "\n",
            "\r",
            "(",
            ")",
            "[",
            "]",
            "{",
            "}",
            "<",
            ">"
        )

        return tokens.any { token ->
            ircEquals(token, nick)
        }
    }

    private fun shouldTreatAsMention(target: String, text: String): Boolean {
        // Messages in the status window never count as mentions.
        if (isStatusTarget(target)) return false
        return messageMentionsMe(text)
    }

    private fun hasIRCModeInNickItem(item: VayBeIRCNickItem, mode: Char): Boolean {
        return item.modes.contains(mode)
    }

    private fun sendModeToggleForNick(
        channel: String,
        nick: String,
        item: VayBeIRCNickItem,
        mode: Char
    ) {
        val cleanChannel = channel.trim()
        val cleanNick = nick.trim()

        if (cleanChannel.isBlank() || cleanNick.isBlank()) return
        if (!isChannelTarget(cleanChannel)) return

        // Works as a toggle: if the nick already has the mode it is removed. With 'o' in
        // item.modes this sends "MODE #chan -o nick".
        val sign = if (hasIRCModeInNickItem(item, mode)) "-" else "+"
        sendRawToVayBeIRCService("MODE $cleanChannel $sign$mode $cleanNick", false)
    }

    private fun sendKickForNick(channel: String, nick: String) {
        val cleanChannel = channel.trim()
        val cleanNick = nick.trim()

        if (cleanChannel.isBlank() || cleanNick.isBlank()) return
        if (!isChannelTarget(cleanChannel)) return

        sendRawToVayBeIRCService("KICK $cleanChannel $cleanNick :Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendKickBanForNick(channel: String, nick: String) {
        val cleanChannel = channel.trim()
        val cleanNick = nick.trim()

        if (cleanChannel.isBlank() || cleanNick.isBlank()) return
        if (!isChannelTarget(cleanChannel)) return

        // The ban on nick!*@* is sent before the kick, so the nick cannot rejoin between the two
        // commands.
        sendRawToVayBeIRCService("MODE $cleanChannel +b $cleanNick!*@*", false)
        sendRawToVayBeIRCService("KICK $cleanChannel $cleanNick :Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendKillForNick(nick: String) {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) return

        sendRawToVayBeIRCService("KILL $cleanNick Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendZlineForNick(nick: String) {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) return

        sendRawToVayBeIRCService("ZLINE $cleanNick - Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendExtraActionForNick(
        channel: String,
        nick: String,
        action: String,
        item: VayBeIRCNickItem
    ) {
        // Mode labels are matched by prefix because text follows the mode tag; kick labels must
        // match exactly. Unknown actions send nothing.
        when {
            action == "Kick At" -> {
                sendKickForNick(channel, nick)
            }

            action == "Kick+Ban At" -> {
                sendKickBanForNick(channel, nick)
            }

            action.startsWith("Voice (+v) ") -> {
                sendModeToggleForNick(channel, nick, item, 'v')
            }

            action.startsWith("HalfOP (+h) ") -> {
                sendModeToggleForNick(channel, nick, item, 'h')
            }

            action.startsWith("OP (+o) ") -> {
                sendModeToggleForNick(channel, nick, item, 'o')
            }

            action.startsWith("SOP (+a) ") -> {
                sendModeToggleForNick(channel, nick, item, 'a')
            }

            action.startsWith("Owner (+q) ") -> {
                sendModeToggleForNick(channel, nick, item, 'q')
            }
        }
    }

    private fun hasIRCColorCode(text: String): Boolean {
        return text.contains('\u0003')
    }

    private fun buildMentionActionFormattedText(
        senderNick: String,
        actionText: String
    ): IRCFormattedText {
        val prefixSegment = IRCFormattedSegment(
            "* $senderNick ",
            IRCTextStyle(
                foregroundColorCode = 4
            )
        )

        val formattedAction = IRCTextFormatter.parse(actionText)

        // Segments without their own colour take the prefix colour
        val actionSegments = formattedAction.segments.map { segment ->
            if (segment.style.foregroundColorCode == null) {
                segment.copy(
                    style = segment.style.copy(
                        foregroundColorCode = 4
                    )
                )
            } else {
                segment
            }
        }

        // The prefix colour is kept in the segments only; rawText and plainText hold just the "*
        // nick " text and the action text.
        return IRCFormattedText(
            rawText = "* $senderNick ${formattedAction.rawText}",
            plainText = "* $senderNick ${formattedAction.plainText}",
            segments = listOf(prefixSegment) + actionSegments
        )
    }

    private fun mentionInfoMessageText(messageText: String): String {
        // Text that already carries a colour code is left as it is; only uncoloured text gets
        // colour code 01 in front.
        if (hasIRCColorCode(messageText)) {
            return messageText
        }

        return "\u000301$messageText"
    }

    private fun updateVayBeIRCServiceAppVisibility(isForeground: Boolean) {
        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.APP_VISIBILITY"
            putExtra("extra_app_in_foreground", isForeground)
        }

        // Every visibility change goes through startForegroundService, so the service is started
        // if it is not already running.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun addCommandInfoLine(
        target: String,
        message: String,
        colorCode: String = "02",
        timestampColor: Int = -16777089
    ) {
        addDebugMessage(
            text = "\u0003$colorCode* $message\u000f",
            target = target,
            formatEnabled = true,
            timestampAlphaColor = timestampColor
        )
    }

    private fun addOutgoingCommandLine(
        target: String,
        receiver: String,
        message: String,
        colorCode: String = "02",
        timestampColor: Int = -16777089
    ) {
        addDebugMessage(
            text = "\u0003$colorCode-> *$receiver* $message\u000f",
            target = target.ifBlank { statusTarget },
            formatEnabled = true,
            timestampAlphaColor = timestampColor
        )
    }

    private fun getIdleSeconds(): Long {
        val diff = System.currentTimeMillis() - lastServerMessageSentMillis
        // Clamped at zero so a clock moved backwards never gives a negative idle time; 2500 ms
        // gives 2 seconds.
        return (diff / 1000L).coerceAtLeast(0L)
    }

    private fun markServerMessageSent() {
        lastServerMessageSentMillis = System.currentTimeMillis()
    }

    private fun requestServiceIRCPingNow() {
        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.PING_NOW"
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun updatePingText(newPingText: String) {
        // This may be called off the main thread, so the Compose state is written on the UI
        // thread.
        runOnUiThread {
            pingTextState.value = newPingText
        }
    }

    private fun refreshJoinedChannelsAfterResume() {
        val runtimeJoinedTargets = VayBeIRCRuntimeStore.state.value.joinedTargets

        if (runtimeJoinedTargets.isEmpty()) {
            return
        }

        runtimeJoinedTargets.forEach { channel ->
            val cleanChannel = channel.trim()

            if (cleanChannel.isNotBlank() && isChannelTarget(cleanChannel)) {
                // NAMES is sent again for each channel so nick lists are rebuilt after the app
                // resumes.
                sendRawToVayBeIRCService("NAMES $cleanChannel", false)
            }
        }
    }

    private fun isChannelTarget(target: String): Boolean {
        val cleanTarget = target.trim()

        // These are the four channel prefixes defined by the IRC protocol.
        return cleanTarget.startsWith("#") ||
            cleanTarget.startsWith("&") ||
            cleanTarget.startsWith("+") ||
            cleanTarget.startsWith("!")
    }

    private fun normalizeChannelName(channel: String?): String {
        if (channel.isNullOrBlank()) return ""
        // Kotlin's lowercase() ignores the device locale, so "I" becomes "i" even on Turkish
        // devices.
        return channel.trim().lowercase()
    }

    private fun isValidIRCPrivateNickTarget(nick: String): Boolean {
        val cleanNick = nick.trim()
        if (cleanNick.isBlank()) return false
        if (cleanNick.startsWith("#")) return false
        if (isStatusTarget(cleanNick)) return false

        // Only ASCII letters, digits, Turkish letters and IRC nick special characters are allowed
        return cleanNick.all { ch ->
            ch in "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c7\u011e\u0130\u00d6\u015e\u00dc\u00e7\u011f\u0131\u00f6\u015f\u00fc-][^_`}{|\\"
        }
    }

    private fun isValidIRCMessageTarget(target: String): Boolean {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) return false
        if (isStatusTarget(cleanTarget)) return false
        // A '#' target only needs one more character; other channel prefixes fall through to the
        // nick check and are rejected.
        if (cleanTarget.startsWith("#")) return cleanTarget.length > 1
        return isValidIRCPrivateNickTarget(cleanTarget)
    }

    private fun syncLocalTargetsFromRuntimeStore() {
        val runtimeState = VayBeIRCRuntimeStore.state.value

        // distinctBy keeps the first spelling of each case-folded name, so a target never shows up
        // twice in the lists.
        joinedTargets.clear()
        joinedTargets.addAll(
            runtimeState.joinedTargets
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { ircCaseFold(it) }
        )

        privateTargets.clear()
        privateTargets.addAll(
            runtimeState.privateTargets
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { ircCaseFold(it) }
        )
    }

    private fun markTargetUnreadIfNotActive(target: String, highlight: Boolean = false) {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) return

        // The window being viewed is never marked unread.
        if (ircEquals(cleanTarget, getCurrentActiveTarget())) return

        markTargetUnread(cleanTarget, highlight)
    }

    private fun addOwnMessageToTarget(target: String, message: String) {
        val cleanTarget = target.trim()

        if (cleanTarget.isBlank()) {
            return
        }

        val ownNick = getCurrentIRCNickSafe()
        // In channels the nick is shown with its channel prefix, the same way other users' nicks
        // appear.
        val visibleNick = if (isChannelTarget(cleanTarget)) {
            nickWithChannelPrefix(cleanTarget, ownNick)
        } else {
            ownNick
        }

        val preparedMessage = prepareLocalOwnPlainMessage(message)

        addDebugFormattedMessage(
            cleanTarget,
            "<$visibleNick> ",
            IRCTextFormatter.parse(preparedMessage)
        )

        markTargetUnreadIfNotActive(cleanTarget, highlight = false)
    }

}
