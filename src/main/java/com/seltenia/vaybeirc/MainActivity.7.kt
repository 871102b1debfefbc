package com.seltenia.vaybeirc

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat

// Part 7 of 11 of the MainActivity class: target selection, target closing, nick prefix lookup
// and outgoing message formatting. Members used here but declared in the other parts:
//   getCurrentIRCNickSafe, hasIRCColorCode, markServerMessageSent, isChannelTarget,
//   syncLocalTargetsFromRuntimeStore, markTargetUnreadIfNotActive, addOwnMessageToTarget,
//   handleSlashCommand, isStatusTarget, ircCaseFold, ircEquals, addDebugMessage,
//   saveLastActiveTarget, sendRawToVayBeIRCService
class MainActivity : ComponentActivity() {

    // Assigned in the other parts of the class.
    private val statusTarget: String
    private val activeTarget: MutableState<String>
    private val joinedTargets: SnapshotStateList<String>
    private val privateTargets: SnapshotStateList<String>
    private val targetHistory: MutableList<String>
    private val appSettingsState: MutableState<AppSettings>

    private fun addOwnActionToTarget(target: String, actionText: String) {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) {
            return
        }

        val myNick = getCurrentIRCNickSafe()
        // In channels, your nick is shown with its mode prefix, such as "@". Private targets show
        // the bare nick.
        val displayNick = if (isChannelTarget(cleanTarget)) {
            nickWithChannelPrefix(cleanTarget, myNick)
        } else {
            myNick
        }

        // IRC color 06 text, shown locally in ARGB 0xFF9C009C.
        addDebugMessage(
            message = "\u000306* $displayNick $actionText\u000f",
            target = cleanTarget,
            isEvent = true,
            localColor = -6553444
        )

        markTargetUnreadIfNotActive(cleanTarget)
    }

    private fun setActiveTarget(target: String) {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) {
            return
        }

        // The lookups and state writes run on the UI thread because activeTarget and the target
        // lists are Compose snapshot state.
        runOnUiThread {
            syncLocalTargetsFromRuntimeStore()

            val runtimeState = VayBeIRCRuntimeStore.state.value

            val safeTarget = if (isStatusTarget(cleanTarget)) {
                statusTarget
            } else if (cleanTarget.startsWith("#")) {
                // Prefers the runtime store's spelling, then the local list, so case-only variants
                // map to one stored name. Unknown names are used as typed.
                runtimeState.joinedTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: joinedTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: cleanTarget
            } else {
                runtimeState.privateTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: privateTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: cleanTarget
            }

            activeTarget.value = safeTarget
            saveLastActiveTarget(safeTarget)

            // Removing every case-insensitive match before appending keeps one entry per target,
            // with the newest at the end.
            targetHistory.removeAll { ircEquals(it, safeTarget) }
            targetHistory.add(safeTarget)

            VayBeIRCRuntimeStore.setActiveTarget(safeTarget)
        }
    }

    /**
     * Order of preference: the most recent history entry that is still joined or open (status
     * excluded), then the last channel, then the last private target, then statusTarget.
     */
    private fun findPreviousActiveTargetAfterClose(closedTarget: String): String {
        val cleanClosedTarget = closedTarget.trim()

        val runtimeState = VayBeIRCRuntimeStore.state.value

        // Runtime names come first, so distinctBy keeps the runtime store's spelling when both
        // lists hold the same target.
        val availableChannels = (runtimeState.joinedTargets + joinedTargets)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { !ircEquals(it, cleanClosedTarget) }
            .distinctBy { ircCaseFold(it) }

        val availablePrivates = (runtimeState.privateTargets + privateTargets)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { !ircEquals(it, cleanClosedTarget) }
            .distinctBy { ircCaseFold(it) }

        targetHistory.asReversed()
            .firstOrNull { candidate ->
                val cleanCandidate = candidate.trim()

                cleanCandidate.isNotBlank() &&
                        !ircEquals(cleanCandidate, cleanClosedTarget) &&
                        !isStatusTarget(cleanCandidate) &&
                        (
                                availableChannels.any { ircEquals(it, cleanCandidate) } ||
                                        availablePrivates.any { ircEquals(it, cleanCandidate) }
                                )
            }
            ?.let { return it }

        availableChannels
            .asReversed()
            .firstOrNull()
            ?.let { return it }

        availablePrivates
            .asReversed()
            .firstOrNull()
            ?.let { return it }

        return statusTarget
    }

    private fun switchToBestTargetAfterClose(closedTarget: String) {
        val nextTarget = findPreviousActiveTargetAfterClose(closedTarget)
        setActiveTarget(nextTarget)
        // runOnUiThread runs at once on the UI thread and is posted otherwise. This call sets the
        // store's target straight away either way.
        VayBeIRCRuntimeStore.setActiveTarget(nextTarget)
    }

    private fun nickWithHost(nick: String?, hostmask: String?): String {
        return when {
            // Returns "?" for a missing nick. The hostmask is added only when present.
            nick.isNullOrBlank() -> "?"
            hostmask.isNullOrBlank() -> nick
            else -> "$nick ($hostmask)"
        }
    }

    private fun nickWithChannelPrefix(channel: String?, nick: String?): String {
        val cleanNick = nick?.trim().orEmpty()

        if (cleanNick.isBlank()) {
            return "?"
        }

        val prefix = findRuntimeNickPrefixForMainActivity(channel, cleanNick)
        return "$prefix$cleanNick"
    }

    private fun findRuntimeNickPrefixForMainActivity(channel: String?, nick: String?): String {
        val cleanChannel = channel?.trim().orEmpty()
        val cleanNick = nick?.trim().orEmpty()

        if (cleanChannel.isBlank() || cleanNick.isBlank() || !isChannelTarget(cleanChannel)) {
            return ""
        }

        // Nick lists are keyed by the stored channel name, so the canonical spelling is looked up
        // first. Returns "" when the nick has no mode prefix.
        val runtimeChannel = findExistingJoinedChannel(cleanChannel) ?: cleanChannel

        return VayBeIRCRuntimeStore
            .getNickItems(runtimeChannel)
            .firstOrNull { ircEquals(it.nick, cleanNick) }
            ?.prefix
            .orEmpty()
    }

    private fun nickWithPrefixAndHost(prefix: String?, nick: String?, hostmask: String?): String {
        return if (nick.isNullOrBlank()) {
            "?"
        } else {
            val display = "${prefix.orEmpty()}$nick"

            if (hostmask.isNullOrBlank()) {
                display
            } else {
                "$display ($hostmask)"
            }
        }
    }

    private fun requestNames(channel: String) {
        if (channel.isBlank()) {
            return
        }

        // The send is recorded before the NAMES line is queued.
        markServerMessageSent()
        sendRawToVayBeIRCService("NAMES $channel")
    }

    private fun openPrivateTarget(nick: String?) {
        val cleanNick = nick?.trim().orEmpty()

        // Channel names and the status target are never opened as private targets.
        if (
            cleanNick.isBlank() ||
            cleanNick.startsWith("#") ||
            isStatusTarget(cleanNick)
        ) {
            return
        }

        VayBeIRCRuntimeStore.addPrivateTarget(cleanNick)
        sendPrivateTargetOpenedToService(cleanNick)
    }

    private fun findExistingPrivateTarget(nick: String): String? {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) {
            return null
        }

        return VayBeIRCRuntimeStore.state.value
            .privateTargets
            .firstOrNull { ircEquals(it, cleanNick) }
            ?: privateTargets.firstOrNull { ircEquals(it, cleanNick) }
    }

    private fun sendPrivateTargetOpenedToService(nick: String) {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) {
            return
        }

        val serviceIntent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.PRIVATE_TARGET_OPENED"
            putExtra("extra_irc_nick", cleanNick)
        }

        // startForegroundService is used so the intent reaches the service even when it is not
        // already running.
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    private fun sendPrivateTargetClosedToService(nick: String) {
        val cleanNick = nick.trim()

        if (
            cleanNick.isBlank() ||
            cleanNick.startsWith("#") ||
            isStatusTarget(cleanNick)
        ) {
            return
        }

        val serviceIntent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.PRIVATE_TARGET_CLOSED"
            putExtra("extra_irc_nick", cleanNick)
        }

        ContextCompat.startForegroundService(this, serviceIntent)
    }

    private fun canonicalPrivateTarget(nick: String): String {
        return findExistingPrivateTarget(nick) ?: nick.trim()
    }

    private fun closePrivateTarget(nick: String) {
        val cleanNick = nick.trim()

        if (
            cleanNick.isBlank() ||
            cleanNick.startsWith("#") ||
            isStatusTarget(cleanNick)
        ) {
            return
        }

        // Uses the stored spelling of the nick so the service can match its own entry.
        val canonicalTarget = canonicalPrivateTarget(cleanNick)

        sendPrivateTargetClosedToService(canonicalTarget)
    }

    private fun findExistingJoinedChannel(channel: String): String? {
        val cleanChannel = channel.trim()

        if (cleanChannel.isBlank()) {
            return null
        }

        return VayBeIRCRuntimeStore.state.value
            .joinedTargets
            .firstOrNull { ircEquals(it, cleanChannel) }
            ?: joinedTargets.firstOrNull { ircEquals(it, cleanChannel) }
    }

    private fun handleUserInput(target: String, input: String) {
        val cleanTarget = target.trim()
        val trimmedInput = input.trim()

        if (trimmedInput.isBlank()) {
            return
        }

        // A lone "/" fails the length check and is sent to the target as ordinary text instead of
        // being treated as a command.
        if (trimmedInput.startsWith("/") && trimmedInput.length > 1) {
            handleSlashCommand(
                activeTargetName = cleanTarget,
                input = trimmedInput
            )
            return
        }

        // Only an exact match with statusTarget is refused here. Any other text reaches the
        // PRIVMSG below.
        if (cleanTarget == statusTarget) {
            // IRC color 02 text, shown locally in ARGB 0xFF00007F.
            addDebugMessage(
                message = "\u000302* Status ekranına yalnızca /komut gönderebilirsiniz.\u000f",
                target = statusTarget,
                isEvent = true,
                localColor = -16777089
            )
            return
        }

        if (input.trim().isNotBlank()) {
            val orderedInput = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(
                prepareIRCOutgoingPlainMessage(input)
            )

            // The local copy is built from the raw input. Capitalization, the optional IRC colour
            // and the emoji-to-shortcode conversion apply only to the text sent to the server.
            addOwnMessageToTarget(
                target = cleanTarget,
                message = input
            )

            markServerMessageSent()
            sendRawToVayBeIRCService("PRIVMSG $cleanTarget :$orderedInput")
        }
    }

    private fun capitalizeMessageSentencesIfNeeded(message: String): String {
        if (!appSettingsState.value.appearanceCapitalizeSentences || message.isBlank()) {
            return message
        }

        val result = StringBuilder(message.length)
        var shouldCapitalizeNextLetter = true

        // After '.', '!' or '?', the next letter is uppercased even if spaces or digits come
        // between. For example, "hello. 3 cats" becomes "Hello. 3 Cats".
        for (character in message) {
            val outputCharacter = if (shouldCapitalizeNextLetter && character.isLetter()) {
                shouldCapitalizeNextLetter = false
                character.uppercaseChar()
            } else {
                character
            }

            result.append(outputCharacter)

            if (
                character == '.' ||
                character == '!' ||
                character == '?' ||
                (!character.isWhitespace() && shouldCapitalizeNextLetter && !character.isLetter())
            ) {
                shouldCapitalizeNextLetter = true
            }
        }

        return result.toString()
    }

    private fun formatIRCColorCodeForMessage(colorCode: Int): String {
        // Clamps to 1..15 and pads to two digits, so a message starting with a digit is not read
        // as part of the colour. For example, 4 gives "04", 0 gives "01" and 20 gives "15".
        return colorCode.coerceIn(1, 15).toString().padStart(2, '0')
    }

    private fun applyOwnMessageColorForLocalView(message: String): String {
        if (message.trim().isBlank()) {
            return ""
        }

        // Text that already carries IRC colour codes is left as the user wrote it.
        if (hasIRCColorCode(message)) {
            return message
        }

        val colorCode = formatIRCColorCodeForMessage(appSettingsState.value.appearanceOwnMessageColorCode)
        return "\u0003$colorCode$message\u000f"
    }

    private fun applyOwnMessageColorForIRCIfNeeded(message: String): String {
        if (message.trim().isBlank()) {
            return ""
        }

        // When the setting is off, the colour is applied only in the local view, never on the
        // wire.
        if (!appSettingsState.value.appearanceSendOwnMessageColorToIRC) {
            return message
        }

        if (hasIRCColorCode(message)) {
            return message
        }

        val colorCode = formatIRCColorCodeForMessage(appSettingsState.value.appearanceOwnMessageColorCode)
        return "\u0003$colorCode$message\u000f"
    }

    private fun prepareOutgoingPlainMessage(message: String): String {
        if (message.trim().isBlank()) {
            return ""
        }

        return capitalizeMessageSentencesIfNeeded(message)
    }

    private fun prepareLocalOwnPlainMessage(message: String): String {
        return applyOwnMessageColorForLocalView(
            prepareOutgoingPlainMessage(message)
        )
    }

    private fun prepareIRCOutgoingPlainMessage(message: String): String {
        return applyOwnMessageColorForIRCIfNeeded(
            prepareOutgoingPlainMessage(message)
        )
    }

}
