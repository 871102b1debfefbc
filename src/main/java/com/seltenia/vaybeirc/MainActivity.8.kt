package com.seltenia.vaybeirc

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale

class MainActivity : ComponentActivity() {

    // -------------------------------------------------
    // State
    // -------------------------------------------------

    private val statusTarget: String
    private val joinedTargets: SnapshotStateList<String>

    private val connectionAliveState: MutableState<Boolean>
    private val loginFormState: MutableState<IRCLoginForm>

    private fun handleSlashCommand(activeTargetName: String, input: String) {
        val body = input
            .removePrefix("/")
            .trim()

        if (body.isBlank()) return

        val command = body
            .substringBefore(" ")
            .uppercase(Locale.ROOT)

        // When the input has no space, substringAfter returns its "" default, so a bare "/part"
        // yields an empty rest rather than repeating the command word.
        val rest = body
            .substringAfter(" ", "")
            .trim()

        when (command) {
            "HOP" -> {
                handleHopCommand(
                    activeTargetName = activeTargetName
                )
            }

            "J", "JOIN" -> {
                handleJoinCommand(
                    rest = rest
                )
            }

            "MSG" -> {
                handleMsgCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "Q", "QUERY" -> {
                handleQueryCommand(
                    rest = rest
                )
            }

            "ME" -> {
                handleMeCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "AME" -> {
                handleAmeCommand(
                    rest = rest
                )
            }

            "AMSG" -> {
                handleAmsgCommand(
                    rest = rest
                )
            }

            "DESCRIBE" -> {
                handleDescribeCommand(
                    rest = rest
                )
            }

            "PING" -> {
                handlePingCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "CTCP" -> {
                handleCtcpCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "CTCPREPLY" -> {
                handleCtcpReplyCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "NOTICE" -> {
                handleNoticeCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "P", "PART" -> {
                handlePartCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "LEAVE" -> {
                handlePartCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "NAMES" -> {
                handleNamesCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            "QUIT" -> {
                handleQuitCommand(
                    rest = rest
                )
            }

            "CLOSE" -> {
                handleCloseCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }
            "OS", "OPERSERV" -> {
                handleOperServCommand(activeTargetName, rest)
            }
            "DNS" -> {
                handleDnsCommand(rest)
            }
            "DURT", "DÜRT" -> {
                handleDurtCommand(rest)
            }
            "W", "WW" -> {
                handleWhoisAliasCommand(rest)
            }
            "RAW" -> {
                handleRawCommand(
                    activeTargetName = activeTargetName,
                    rest = rest
                )
            }

            else -> {
                // Any word not listed above is passed on with its uppercased name, so "/away gone"
                // reaches the raw sender as "AWAY" with rest "gone".
                sendUnknownSlashCommandAsRaw(command, rest)
            }
        }
    }

    private fun handleMsgCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .substringBefore(" ")
            .trim()
        val sourceTarget = activeTargetName
            .ifBlank { statusTarget }

        val message = rest
            .substringAfter(" ", "")
            .trim()

        if (!isValidIRCMessageTarget(target) || message.isBlank()) {
            // The error goes to the active name as given, even when it is blank, while the echo
            // below falls back to statusTarget.
            addCommandParameterError(
                target = activeTargetName,
                commandName = "msg"
            )
            return
        }

        // mIRC görünümüne uygun: /msg alıcı mesaj
        // Bu satır aktif pencerede görünür, gerçek PRIVMSG ise aşağıda karşı tarafa gider.
        addOutgoingCommandLine(
            target = sourceTarget,
            receiver = target,
            message = message,
            colorCode = "02",
            timestampColor = 0xFF00007F.toInt()
        )

        // A channel gets a local copy only if it is already joined; otherwise this is null and the
        // message is sent without being shown there. A nick always resolves, falling back to its
        // canonical form, so a private window is opened for it.
        val displayTarget = when {
            target.startsWith("#") -> findExistingJoinedChannel(target)

            else ->
                findExistingPrivateTarget(target)
                    ?: canonicalPrivateTarget(target)
        }

        if (displayTarget != null) {
            if (!displayTarget.startsWith("#")) {
                openPrivateTarget(displayTarget)
            }

            addOwnMessageToTarget(
                target = displayTarget,
                message = message
            )
        }

        // The local copy keeps the typed text. Only the copy sent to the server is prepared and
        // has its emoji converted to shortcodes.
        val safeForDecoder = prepareIRCOutgoingPlainMessage(message)
        val outgoingMessage = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(safeForDecoder)

        // Each send in this class is preceded by markServerMessageSent.
        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $target :$outgoingMessage"
        )
    }

    private fun handleQueryCommand(rest: String) {
        val target = rest
            .substringBefore(" ")
            .trim()

        val message = rest
            .substringAfter(" ", "")
            .trim()

        if (!isValidIRCPrivateNickTarget(target)) {
            addCommandParameterError(
                target = getCurrentActiveTarget(),
                commandName = "query"
            )
            return
        }

        val privateTarget = canonicalPrivateTarget(target)

        openPrivateTarget(
            nick = privateTarget
        )

        setActiveTarget(
            target = privateTarget
        )

        // mIRC davranışına uygun: /q joe selam
        // Pencere açılır, sohbete çıkılır ve selam hemen gönderilir.
        if (message.isBlank()) {
            return
        }

        val safeForDecoder = prepareIRCOutgoingPlainMessage(message)

        addOwnMessageToTarget(
            target = privateTarget,
            message = message
        )

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $privateTarget :$safeForDecoder"
        )
    }

    private fun handleMeCommand(
        activeTargetName: String,
        rest: String
    ) {
        // The trimmed name is compared with statusTarget, so a status window name with padding is
        // still rejected.
        val target = activeTargetName.trim()
        val actionText = prepareOutgoingPlainMessage(rest)

        if (target == statusTarget) {
            addDebugMessage(
                message = "\u000302* /me: Bu pencerede /me kullanamazsınız.\u000f",
                target = statusTarget,
                colorEnabled = true,
                fgColor = 0xFF00007F.toInt()
            )

            return
        }

        if (actionText.isBlank()) {
            addCommandParameterError(
                target = target,
                commandName = "me"
            )

            return
        }

        addOwnActionToTarget(
            target = target,
            actionText = actionText
        )

        val safeForDecoder = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(actionText)

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $target :\u0001ACTION $safeForDecoder\u0001"
        )
    }

    private fun handleAmeCommand(rest: String) {
        val actionText = prepareOutgoingPlainMessage(rest)

        if (actionText.isBlank()) {
            addCommandParameterError(
                target = getCurrentActiveTarget(),
                commandName = "ame"
            )

            return
        }

        // Reads the joined list from the runtime store, not the joinedTargets field of this class.
        // If nothing is joined, no line is shown or sent, but markServerMessageSent is still
        // called.
        val targets = VayBeIRCRuntimeStore.state.value.joinedTargets

        // Every joined window gets its local echo before any PRIVMSG is sent.
        targets.forEach { target ->
            addOwnActionToTarget(
                target = target,
                actionText = actionText
            )
        }

        markServerMessageSent()

        val safeForDecoder = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(actionText)

        targets.forEach { target ->
            sendRawToVayBeIRCService(
                command = "PRIVMSG $target :\u0001ACTION $safeForDecoder\u0001"
            )
        }
    }

    private fun handleAmsgCommand(rest: String) {
        val message = rest.trim()

        if (message.isBlank()) {
            addCommandParameterError(
                target = getCurrentActiveTarget(),
                commandName = "amsg"
            )

            return
        }

        val targets = VayBeIRCRuntimeStore.state.value.joinedTargets

        val safeForDecoder = prepareIRCOutgoingPlainMessage(message)
        val outgoingMessage = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(safeForDecoder)

        targets.forEach { target ->
            addOwnMessageToTarget(
                target = target,
                message = message
            )
        }

        markServerMessageSent()

        targets.forEach { target ->
            sendRawToVayBeIRCService(
                command = "PRIVMSG $target :$outgoingMessage"
            )
        }
    }

    private fun handleDescribeCommand(rest: String) {
        val target = rest
            .substringBefore(" ")
            .trim()

        val safeActionText = prepareOutgoingPlainMessage(
            rest.substringAfter(" ", "")
        )

        if (target.isBlank() || safeActionText.isBlank()) {
            addCommandParameterError(
                target = statusTarget,
                commandName = "describe"
            )
            return
        }

        // If no open window matches, the action is shown under the raw target name. The PRIVMSG
        // always goes to the name as typed.
        val displayTarget = when {
            target.startsWith("#") -> findExistingJoinedChannel(target)
            else -> findExistingPrivateTarget(target)
        } ?: target

        addOwnActionToTarget(
            target = displayTarget,
            actionText = safeActionText
        )

        val outgoingActionText = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(safeActionText)

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $target :\u0001ACTION $outgoingActionText\u0001"
        )
    }

    private fun handlePingCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .substringBefore(" ")
            .trim()

        if (!isValidIRCPrivateNickTarget(target)) {
            addCommandParameterError(
                target = activeTargetName.ifBlank { statusTarget },
                commandName = "ping"
            )

            return
        }

        // The timestamp is the CTCP PING argument, which the peer echoes back in its reply.
        val timestamp = System.currentTimeMillis().toString()

        val command = "PING $timestamp"
        val preview = "\u000304-> [$target] $command\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorEnabled = true,
            fgColor = 0xFFFF0000.toInt()
        )

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $target :\u0001$command\u0001"
        )
    }

    private fun handleCtcpCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .substringBefore(" ")
            .trim()

        val ctcpParts = rest
            .substringAfter(" ", "")
            .trim()

        if (!isValidIRCPrivateNickTarget(target) || ctcpParts.isBlank()) {
            addCommandParameterError(
                target = statusTarget,
                commandName = "ctcp"
            )
            return
        }

        val ctcpCommand = ctcpParts
            .substringBefore(" ")
            .uppercase(Locale.ROOT)

        val ctcpArgument = ctcpParts
            .substringAfter(" ", "")
            .trim()

        val ctcpLine = when (ctcpCommand) {
            "PING" -> {
                val timestamp = ctcpArgument.ifBlank {
                    System.currentTimeMillis().toString()
                }

                "PING $timestamp"
            }

            else -> {
                if (ctcpArgument.isBlank()) {
                    ctcpCommand
                } else {
                    "$ctcpCommand $ctcpArgument"
                }
            }
        }

        val preview = "\u000304-> [$target] $ctcpLine\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorEnabled = true,
            fgColor = 0xFFFF0000.toInt()
        )

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $target :\u0001$ctcpLine\u0001"
        )
    }

    private fun handleCtcpReplyCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .substringBefore(" ")
            .trim()

        val ctcpParts = rest
            .substringAfter(" ", "")
            .trim()

        if (!isValidIRCPrivateNickTarget(target) || ctcpParts.isBlank()) {
            addCommandParameterError(
                target = statusTarget,
                commandName = "ctcpreply"
            )
            return
        }

        val ctcpReplyCommand = ctcpParts
            .substringBefore(" ")
            .uppercase(Locale.ROOT)

        val ctcpReplyArgument = ctcpParts
            .substringAfter(" ", "")
            .trim()

        // ctcpParts is trimmed and non-blank, so its first word is normally non-empty. This branch
        // only guards that assumption.
        if (ctcpReplyCommand.isBlank()) {
            addCommandInfoLine(
                target = statusTarget,
                message = "/ctcpreply: Yetersiz veya eksik parametre",
                colorCode = "02",
                timestampColor = 0xFF00007F.toInt()
            )

            return
        }

        val ctcpLine = if (ctcpReplyArgument.isBlank()) {
            ctcpReplyCommand
        } else {
            "$ctcpReplyCommand $ctcpReplyArgument"
        }

        val preview = "\u000304-> [$target] $ctcpLine cevabı\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorEnabled = true,
            fgColor = 0xFFFF0000.toInt()
        )

        markServerMessageSent()

        // The reply is framed like a CTCP request but sent as NOTICE rather than PRIVMSG, the form
        // CTCP uses for replies.
        sendRawToVayBeIRCService(
            command = "NOTICE $target :\u0001$ctcpLine\u0001"
        )
    }

    private fun handleNoticeCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .substringBefore(" ")
            .trim()

        val noticeText = rest
            .substringAfter(" ", "")
            .trim()

        // Channels and nicks are both accepted, while /ctcp, /ctcpreply and /ping accept only
        // nicks.
        if (!isValidIRCMessageTarget(target) || noticeText.isBlank()) {
            addCommandParameterError(
                target = activeTargetName,
                commandName = "notice"
            )

            return
        }

        // The nick in the preview is taken in order from the runtime store, then the login form,
        // then the "VayBeUser" literal. It only affects the local preview; the server adds the
        // real sender prefix.
        val currentNick = VayBeIRCRuntimeStore.state.value.currentNick.ifBlank {
            loginFormState.value.nick.ifBlank { "VayBeUser" }
        }

        val preview = "\u000302-> -$currentNick- $noticeText\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorEnabled = true,
            fgColor = 0xFF00007F.toInt()
        )

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "NOTICE $target :" + prepareIRCOutgoingPlainMessage(noticeText)
        )
    }

    private fun handleJoinCommand(rest: String) {
        // Only the first word is used, so anything after it (such as a channel key) never reaches
        // JOIN.
        val channel = rest
            .substringBefore(" ")
            .trim()

        if (channel.isBlank()) {
            addCommandParameterError(
                target = getCurrentActiveTarget(),
                commandName = "join"
            )

            return
        }

        val normalizedChannel = normalizeJoinChannelName(channel)

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "JOIN $normalizedChannel"
        )
    }

    private fun handlePartCommand(
        activeTargetName: String,
        rest: String
    ) {
        val input = rest.trim()

        val target: String
        val reason: String?

        if (input.isBlank()) {
            target = activeTargetName

            if (!target.startsWith("#")) {
                return
            }

            reason = getConfiguredPartMessage()
        } else {
            // With an argument, the first word must be a channel. "/part bye" from inside a
            // channel therefore sends nothing rather than parting with "bye" as the reason.
            val possibleTarget = input
                .substringBefore(" ")
                .trim()

            if (!possibleTarget.startsWith("#")) {
                return
            }

            target = possibleTarget

            reason = input
                .substringAfter(" ", "")
                .trim()
                .ifBlank {
                    getConfiguredPartMessage()
                }
        }

        // The configured part message may be null or blank. In that case a bare PART is sent with
        // no trailing ":" parameter.
        val command = if (reason.isNullOrBlank()) {
            "PART $target"
        } else {
            "PART $target :$reason"
        }

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = command
        )
    }

    private fun handleNamesCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .trim()
            .ifBlank {
                activeTargetName
            }
            .trim()

        // A blank argument from the status window, or naming the status window, sends an unscoped
        // NAMES.
        if (target.isBlank() || isStatusTarget(target)) {
            markServerMessageSent()

            sendRawToVayBeIRCService(
                command = "NAMES"
            )

            return
        }

        // A bare name is treated as a channel: "/names foo" requests "#foo".
        val channelTarget = if (target.startsWith("#")) {
            target
        } else {
            "#$target"
        }

        requestNames(channelTarget)
    }

    private fun handleQuitCommand(rest: String) {
        val quitMessage = rest.trim().ifBlank {
            getConfiguredQuitMessage()
        }

        // The local state is marked disconnected and the ping display cleared before the service
        // is told to disconnect.
        connectionAliveState.value = false
        updatePingText("-")

        markServerMessageSent()

        disconnectVayBeIRCService(
            reason = quitMessage
        )

        updateVayBeForegroundService(
            statusText = "Bağlantı kesildi"
        )
    }

    private fun handleCloseCommand(
        activeTargetName: String,
        rest: String
    ) {
        val target = rest
            .trim()
            .ifBlank {
                activeTargetName
            }
            .trim()

        // Only private windows are closed here. Blank names, the status window and channels are
        // ignored without any message.
        if (target.isBlank() || isStatusTarget(target) || target.startsWith("#")) {
            return
        }

        closePrivateTarget(target)
    }

    private fun handleOperServCommand(
        activeTargetName: String,
        rest: String
    ) {
        val command = rest.trim()

        if (command.isBlank()) {
            return
        }

        // Only "raw ..." commands are echoed to the active window before being sent to OperServ.
        val lowered = command.lowercase(Locale.ROOT)
        if (lowered.startsWith("raw ")) {
            addOutgoingCommandLine(
                target = activeTargetName.ifBlank { statusTarget },
                receiver = "operserv",
                message = command,
                colorCode = "02",
                timestampColor = 0xFF00007F.toInt()
            )
        }

        markServerMessageSent()
        sendRawToVayBeIRCService(
            command = "PRIVMSG OperServ :$command"
        )
    }

    private fun handleWhoisAliasCommand(rest: String) {
        val target = rest.trim()

        markServerMessageSent()

        // A blank argument still sends a bare WHOIS and lets the server answer it.
        if (target.isBlank()) {
            sendRawToVayBeIRCService(
                command = "WHOIS"
            )
            return
        }

        sendRawToVayBeIRCService(
            command = "WHOIS $target"
        )
    }

    private fun handleHopCommand(
        activeTargetName: String
    ) {
        val channel = activeTargetName

        // /hop only acts when the active window is a channel; in the status or a private window it
        // does nothing.
        if (!channel.startsWith("#")) {
            return
        }

        markServerMessageSent()

        sendHopToVayBeIRCService(
            channel = channel
        )
    }
}
