/*
 * Runs one IRC connection: it opens a socket transport, queues the registration lines, and reads
 * server lines in a coroutine that parses each one and updates channel and nick state. The current
 * connection state is published as a StateFlow, and everything else goes out as IRCEvent values on
 * a SharedFlow. Outgoing commands pass through an IRCOutgoingQueue that writes with sendRawNow, so
 * the queue only works while a transport is installed. Socket failures, end of stream and timeouts
 * lead to a delayed reconnect driven by ReconnectPolicy. disconnect() sets a volatile flag that
 * every reconnect path checks before doing anything.
 */
package com.seltenia.irccore

import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every background coroutine here (reader loop, reconnect delay, auto-join, outgoing queue) is
 * launched in externalScope, so cancelling that scope stops all of them.
 */
class IRCClient(
    val config: IRCConfig,
    private val externalScope: CoroutineScope
) {
    /**
     * Written only through setState, which also emits a StateChanged event, so flow collectors and
     * event collectors see the same transitions.
     */
    private val _state = MutableStateFlow(IRCConnectionState.DISCONNECTED)
    val state: StateFlow<IRCConnectionState> = _state

    /**
     * With no replay, an event emitted while nobody collects is dropped. The buffer lets emit
     * return at once while there is room; when it is full, emit suspends, and that stalls the
     * reader loop.
     */
    private val _events = MutableSharedFlow<IRCEvent>(extraBufferCapacity = 1024)
    val events: SharedFlow<IRCEvent> = _events

    /**
     * Reset by connect() and again after each successful connect, so the delay sequence restarts
     * after a working connection.
     */
    private val reconnectPolicy = ReconnectPolicy()
    /**
     * At most one reconnect job is active at a time; scheduleReconnect returns early while this
     * one is still running.
     */
    private var reconnectJob: Job? = null
    private var readerJob: Job? = null

    /**
     * Volatile because it is written by connect/disconnect on the caller's coroutine and read by
     * the reader loop on Dispatchers.IO and by the reconnect job.
     */
    @Volatile
    private var userDisconnectRequested = false

    /**
     * These per-connection flags are reset by connectInternal, disconnect and
     * forceDisconnectByTimeout. currentNick decides whether JOIN, PART, KICK and NICK lines refer
     * to this client.
     */
    private var registrationCompleted = false
    private var alternativeNickTried = false
    private var currentNick: String = config.nick
    private var autoJoinDoneForThisConnection = false

    val channelStateManager = IRCChannelStateManager()
    /**
     * Every line the queue releases goes through sendRawNow, so it needs a live transport and is
     * echoed as RawOutgoing. A line that fails to write is dropped; the reader loop handles the
     * dead socket.
     */
    private val outgoingQueue = IRCOutgoingQueue(externalScope, 850L) { line ->
        runCatching { sendRawNow(line) }
    }

    /**
     * Incomplete /WHOIS results indexed by nickname while waiting before request success.
     */
    private val whoisCache = ConcurrentHashMap<String, WhoisBuilder>()

    /**
     * Collects the 311, 312, 317 and 319 replies for one nick until 318 arrives. A reply that
     * never comes leaves its field null or the channel list empty.
     */
    private class WhoisBuilder(val nick: String) {
        var username: String? = null
        var host: String? = null
        var realName: String? = null
        var server: String? = null
        var idleSeconds: Long? = null
        // Each 319 reply replaces this list rather than adding to it.
        var channels: List<String> = emptyList()

        fun build(): WhoisInfo = WhoisInfo(
            nick = nick,
            username = username,
            host = host,
            realName = realName,
            channels = channels,
            server = server,
            idleSeconds = idleSeconds
        )
    }

    /**
     * Null while no connection is up, and sendRawNow throws in that case. Every path that clears
     * it first checks that it still holds the same instance, so a newer transport installed in the
     * meantime is left in place.
     */
    private var transport: IRCSocketTransport? = null

    /**
     * The charset is looked up from config.encoding on each call. Every command written here is
     * queued with its priority instead of being written directly.
     */
    val commands = IRCCommandWriter(
        charsetProvider = { Charset.forName(config.encoding) },
        sendRaw = { line, priority -> sendQueued(line, priority) }
    )

    /**
     * Clears the disconnect flag and cancels any pending reconnect so that two connections cannot
     * race. It then connects in the caller's coroutine, so the caller waits until registration is
     * queued or the attempt fails.
     */
    suspend fun connect() {
        userDisconnectRequested = false
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectPolicy.reset()

        connectInternal()
    }

    /**
     * The flag is set first so the reader loop's catch block and any reconnect job see it and stop
     * without scheduling another attempt.
     */
    suspend fun disconnect(reason: String = "VayBeIRC disconnected") {
        userDisconnectRequested = true
        reconnectJob?.cancel()
        reconnectJob = null

        readerJob?.cancel()
        readerJob = null

        // Captured once so the close and the identity check below act on the same instance even if
        // transport changes meanwhile.
        val currentTransport = transport

        runCatching {
            // QUIT is written directly rather than queued, because the queue is stopped right
            // after. It is sent only while CONNECTED, and a failed write is ignored.
            if (_state.value == IRCConnectionState.CONNECTED) {
                sendRawNow("QUIT :$reason")
            }
        }

        outgoingQueue.stop()

        runCatching {
            currentTransport?.close()
        }

        if (transport === currentTransport) {
            transport = null
        }

        registrationCompleted = false
        alternativeNickTried = false
        autoJoinDoneForThisConnection = false
        setState(IRCConnectionState.DISCONNECTED)
    }

    /**
     * Drops the current transport and schedules a reconnect attempt.
     */
    suspend fun forceDisconnectByTimeout(reason: String = "Ping timeout") {
        // After disconnect() this does nothing, so it cannot bring back a connection the user
        // ended. Unlike disconnect, it sends no QUIT before closing.
        if (userDisconnectRequested) return

        readerJob?.cancel()
        readerJob = null

        val currentTransport = transport
        outgoingQueue.stop()
        runCatching { currentTransport?.close() }

        if (transport === currentTransport) {
            transport = null
        }

        registrationCompleted = false
        alternativeNickTried = false
        autoJoinDoneForThisConnection = false
        setState(IRCConnectionState.DISCONNECTED)
        scheduleReconnect()
    }

    /**
     * State goes to RECONNECTING even on the first attempt. Any exception is reported as an Error
     * event, unless the user asked to disconnect, and then the transport is torn down and a
     * reconnect is scheduled.
     */
    private suspend fun connectInternal() {
        if (userDisconnectRequested) return

        try {
            setState(IRCConnectionState.RECONNECTING)

            // The transport is installed before its connect() suspends, so a disconnect() that
            // runs during the handshake can find it and close it.
            val localTransport = IRCSocketTransport(config)
            transport = localTransport
            localTransport.connect()

            // disconnect(), or a connect() that installed a newer transport, may have run while the
            // socket was connecting. The fresh socket is closed instead of registering on it.
            if (userDisconnectRequested || transport !== localTransport) {
                runCatching { localTransport.close() }
                if (transport === localTransport) transport = null
                return
            }

            // The queue is started only now, because the lines it releases go through sendRawNow
            // and need this transport to be installed.
            outgoingQueue.start()

            // Enable multi-prefix and userhost-in-names capabilities (common IRC protocol feature)
            commands.protoctl("NAMESX", "UHNAMES")

            // PASS is queued before NICK and USER, which is the order the IRC registration
            // sequence expects.
            if (!config.password.isNullOrBlank()) {
                commands.pass(config.password)
            }

            // Resetting these lets this connection try the alternative nick again and run
            // auto-join again.
            registrationCompleted = false
            alternativeNickTried = false
            autoJoinDoneForThisConnection = false
            currentNick = config.nick
            commands.nick(config.nick)
            commands.user(config.username, config.realName)

            // A second check catches a disconnect() that arrived after the one above. QUIT is
            // written directly because the queue is stopped on the next line.
            if (userDisconnectRequested) {
                runCatching { sendRawNow("QUIT :VayBeIRC disconnected") }
                outgoingQueue.stop()
                runCatching { localTransport.close() }
                if (transport === localTransport) transport = null
                setState(IRCConnectionState.DISCONNECTED)
                return
            }

            // CONNECTED means the registration lines are queued, not that 001 has arrived. The
            // reader loop starts last so it reads the replies on this transport.
            setState(IRCConnectionState.CONNECTED)
            reconnectPolicy.reset()
            startReaderLoop(localTransport)
        } catch (t: Throwable) {
            if (!userDisconnectRequested) {
                emit(IRCEvent.Error(t))
            }
            outgoingQueue.stop()
            runCatching { transport?.close() }
            transport = null
            setState(IRCConnectionState.DISCONNECTED)
            if (!userDisconnectRequested) {
                scheduleReconnect()
            }
        }
    }

    /**
     * Inside the job the order is: set RECONNECTING, stop the queue, close the old transport,
     * wait, then connect.
     */
    private fun scheduleReconnect() {
        if (userDisconnectRequested) return

        val existingJob = reconnectJob
        if (existingJob != null && existingJob.isActive) return

        reconnectJob = externalScope.launch {
            // Kept so that reconnectJob is cleared only while it still refers to this job and not
            // to a newer one.
            val currentJob = coroutineContext[Job]
            try {
                if (userDisconnectRequested) return@launch

                setState(IRCConnectionState.RECONNECTING)
                outgoingQueue.stop()

                val oldTransport = transport
                runCatching { oldTransport?.close() }
                if (transport === oldTransport) transport = null

                val delayMs = reconnectPolicy.nextDelay()
                delay(delayMs)

                if (userDisconnectRequested) return@launch
                // Cleared before connectInternal runs, because a failure inside it calls
                // scheduleReconnect, and that call would be refused while this job still counted
                // as active.
                if (reconnectJob === currentJob) {
                    reconnectJob = null
                }
                connectInternal()
            } finally {
                if (reconnectJob === currentJob) {
                    reconnectJob = null
                }
            }
        }
    }

    /**
     * Reads on Dispatchers.IO. A parse failure emits an Error and the loop goes on to the next
     * line, while a null from readLine (end of stream) is turned into an exception that takes the
     * reconnect path.
     */
    private fun startReaderLoop(activeTransport: IRCSocketTransport) {
        readerJob?.cancel()
        readerJob = externalScope.launch(Dispatchers.IO) {
            try {
                while (isActive) {
                    val line = activeTransport.readLine() ?: throw IllegalStateException("IRC socket closed")
                    emit(IRCEvent.RawIncoming(line))

                    runCatching { IRCMessageParser.parse(line) }.fold(
                        onSuccess = { handleMessage(it) },
                        onFailure = { t -> emit(IRCEvent.Error(t)) }
                    )
                }
            } catch (t: Throwable) {
                // Cancellation, from disconnect or from a replacement reader, and a user
                // disconnect end the loop quietly without reconnecting.
                if (!isActive || userDisconnectRequested) {
                    return@launch
                }
                emit(IRCEvent.Error(t))

                // Tear down the failed transport and try to reconnect
                outgoingQueue.stop()
                runCatching { activeTransport.close() }
                if (transport === activeTransport) {
                    transport = null
                }
                // Only CONNECTED is moved to DISCONNECTED. scheduleReconnect then sets
                // RECONNECTING in any case.
                if (_state.value == IRCConnectionState.CONNECTED) {
                    setState(IRCConnectionState.DISCONNECTED)
                }
                scheduleReconnect()
            }
        }
    }

    /**
     * Acts only before 001, so a 432/433 reply after registration is ignored here. The alternative
     * nick is tried once; if it is blank, already tried, or equal to the current nick ignoring
     * case, InitialNickRejected is emitted instead.
     */
    private suspend fun handleNickRejected(message: IRCMessage) {
        if (registrationCompleted) return

        // The first param is our own nick or "*", so it is skipped. For "433 * alice :Nickname is
        // already in use" the params are ["*", "alice"], which gives "alice". With no usable param
        // it falls back to currentNick.
        val rejectedNick = message.params.drop(1)
            .firstOrNull { it.isNotBlank() && it != "*" }
            ?.trim()
            .orEmpty()
            .ifBlank { currentNick }
        val alternativeNick = config.alternativeNick?.trim().orEmpty()

        if (alternativeNick.isBlank() || alternativeNickTried || alternativeNick.equals(currentNick, ignoreCase = true)) {
            emit(IRCEvent.InitialNickRejected(rejectedNick))
            return
        }

        alternativeNickTried = true
        currentNick = alternativeNick
        commands.nick(alternativeNick)
    }

    private fun runAutoJoinOnce() {
        // Runs once per connection. Registration (001) calls it, so a connection that has joined
        // nothing yet gets its channels too; each 366 (end of NAMES) calls it again to no effect.
        if (autoJoinDoneForThisConnection) return
        autoJoinDoneForThisConnection = true

        // For [" #a ", "", "#b"] this yields ["#a", "#b"]; an empty result still counts as done
        // for this connection.
        val channels = config.autoJoinChannels.map { it.trim() }.filter { it.isNotBlank() }
        if (channels.isEmpty()) return

        // The joins are launched so that the reader loop does not wait on them, and they are
        // queued in config order.
        externalScope.launch {
            for (channel in channels) {
                commands.join(channel)
            }
        }
    }

    /**
     * Every parsed message is first emitted as MessageReceived. Commands not matched below produce
     * only that event.
     */
    private suspend fun handleMessage(message: IRCMessage) {
        emit(IRCEvent.MessageReceived(message))

        when (message.command.uppercase(Locale.ROOT)) {
            "001" -> {
                // The first 001 param is the nick the server registered, so currentNick follows it
                // even when it differs from the one requested.
                val confirmedNick = message.params.firstOrNull()?.takeIf { it.isNotBlank() && it != "*" }
                if (!confirmedNick.isNullOrBlank()) {
                    currentNick = confirmedNick
                }
                registrationCompleted = true
                runAutoJoinOnce()
            }
            "432", "433" -> {
                handleNickRejected(message)
            }
            "JOIN" -> {
                // The channel can be trailing ("JOIN :#chan") or the first param. The channel
                // state changes only when the sender's nick is known, but Joined is always
                // emitted.
                val channel = message.trailing ?: message.params.firstOrNull()
                if (channel.isNullOrBlank()) return

                val nick = message.nick
                val hostmask = extractHostmask(message.prefix)
                val isSelf = !nick.isNullOrBlank() && nick.equals(currentNick, ignoreCase = true)

                if (!nick.isNullOrBlank()) {
                    channelStateManager.addUser(channel, nick, hostmask)
                    if (isSelf) channelStateManager.markJoined(channel)
                    emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                }
                emit(IRCEvent.Joined(nick = nick, hostmask = hostmask, channel = channel, isMe = isSelf))
            }
            "PART" -> {
                // Like JOIN, the channel can come as the first parameter or as trailing
                // ("PART :#chan").
                val channel = message.params.firstOrNull() ?: message.trailing
                if (channel.isNullOrBlank()) return
                val nick = message.nick
                // The prefix is read before removeUser, which drops the user's entry along with
                // it.
                val userPrefix = if (!nick.isNullOrBlank()) {
                    channelStateManager.getUser(channel, nick)?.prefix
                } else {
                    null
                }

                if (!nick.isNullOrBlank()) {
                    channelStateManager.removeUser(channel, nick)
                    if (nick.equals(currentNick, ignoreCase = true)) {
                        channelStateManager.markParted(channel)
                    }
                    emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                }
                // The reason is taken only when params exist. For "PART :#chan" the params are
                // empty and the trailing text is the channel, so the reason is null.
                emit(
                    IRCEvent.Parted(
                        nick = nick,
                        hostmask = extractHostmask(message.prefix),
                        channel = channel,
                        reason = message.trailing.takeIf { message.params.isNotEmpty() },
                        prefix = userPrefix
                    )
                )
            }
            "QUIT" -> {
                val nick = message.nick
                // The channel list and per-channel prefixes are captured before removal, because
                // the removal loop below clears them.
                val commonChannels = if (!nick.isNullOrBlank()) {
                    channelStateManager.getChannelsForNick(nick)
                } else {
                    emptyList()
                }

                // Get user prefixes before removing them
                val userPrefixes = if (!nick.isNullOrBlank()) {
                    channelStateManager.getUserPrefixesByChannel(nick)
                } else {
                    emptyMap()
                }

                if (!nick.isNullOrBlank()) {
                    // The nick is removed from every known channel, and ChannelStateChanged fires
                    // for each of them, not only for the shared ones.
                    channelStateManager.getKnownChannelNames().forEach { channel ->
                        channelStateManager.removeUser(channel, nick)
                        emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                    }
                }
                emit(
                    IRCEvent.UserQuit(
                        nick = nick,
                        hostmask = extractHostmask(message.prefix),
                        reason = message.trailing,
                        channels = commonChannels,
                        prefixesByChannel = userPrefixes
                    )
                )
            }
            "NICK" -> {
                val oldNick = message.nick
                val newNick = message.trailing ?: message.params.firstOrNull()
                if (oldNick.isNullOrBlank() || newNick.isNullOrBlank()) return

                // The channel list is taken before renameUser, while the old nick still finds its
                // entries. currentNick follows the rename only when it was ours.
                val channels = channelStateManager.getChannelsForNick(oldNick)
                channelStateManager.renameUser(oldNick, newNick)
                if (oldNick.equals(currentNick, ignoreCase = true)) {
                    currentNick = newNick
                }
                channelStateManager.getKnownChannelNames().forEach { channel ->
                    emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                }
                emit(IRCEvent.UserNickChanged(oldNick = oldNick, newNick = newNick, hostmask = extractHostmask(message.prefix), channels = channels))
            }
            "PRIVMSG" -> {
                // Formatting codes are parsed once; the event carries both the plain text and the
                // parsed form.
                val formatted = IRCTextFormatter.parse(message.trailing.orEmpty())
                emit(
                    IRCEvent.PrivateMessage(
                        fromNick = message.nick,
                        hostmask = extractHostmask(message.prefix),
                        target = message.target,
                        text = formatted.plainText,
                        formattedText = formatted
                    )
                )
            }
            "NOTICE" -> {
                val formatted = IRCTextFormatter.parse(message.trailing.orEmpty())
                // A server notice has no nick, so the raw prefix is used as the sender instead.
                val isServerNotice = isServerNoticeMessage(message)
                emit(IRCEvent.Notice(from = message.nick ?: message.prefix, target = message.target, text = formatted.plainText, formattedText = formatted, isServerNotice = isServerNotice))
            }
            "332" -> {
                // RPL_TOPIC has the form "<me> <channel> :<topic>", so the channel is at index 1.
                // Only the channel state changes here; no TopicChanged event is emitted.
                val channel = message.params.getOrNull(1)
                val topic = message.trailing
                if (!channel.isNullOrBlank()) {
                    // Stored as plain text, the same form TOPIC stores.
                    channelStateManager.setTopic(channel, topic?.let { IRCTextFormatter.parse(it).plainText })
                    emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                }
            }
            "KICK" -> {
                // KICK has the form "<channel> <nick> :<reason>", and the message is ignored
                // unless both params are present. Being kicked marks the channel as parted.
                val channel = message.params.getOrNull(0)
                val targetNickname = message.params.getOrNull(1)
                if (!channel.isNullOrBlank() && !targetNickname.isNullOrBlank()) {
                    channelStateManager.removeUser(channel, targetNickname)
                    if (targetNickname.equals(currentNick, ignoreCase = true)) {
                        channelStateManager.markParted(channel)
                    }
                    emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                    emit(
                        IRCEvent.UserKicked(
                            channel = channel,
                            targetNick = targetNickname,
                            byNick = message.nick,
                            reason = message.trailing
                        )
                    )
                }
            }
            "TOPIC" -> {
                val channel = message.params.firstOrNull()
                val topic = message.trailing.orEmpty()
                // Only a non-blank topic is stored and reported.
                if (!channel.isNullOrBlank() && topic.isNotBlank()) {
                    val formattedTopic = IRCTextFormatter.parse(topic)
                    channelStateManager.setTopic(channel, formattedTopic.plainText)
                    emit(IRCEvent.ChannelStateChanged(channel, channelStateManager.get(channel)))
                    emit(
                        IRCEvent.TopicChanged(
                            channel = channel,
                            byNick = message.nick ?: message.prefix,
                            byHostmask = extractHostmask(message.prefix),
                            topic = formattedTopic.plainText,
                            formattedTopic = formattedTopic
                        )
                    )
                }
            }
            "353" -> {
                // RPL_NAMREPLY has the form "<me> <symbol> <channel> :<names>", so the channel is
                // at index 2. "353 me = #c :@alice +bob" gives ["@alice", "+bob"], with their
                // prefixes kept for the state manager.
                val channel = message.params.getOrNull(2)
                val names = message.trailing
                    ?.split(" ")
                    ?.filter { it.isNotBlank() }
                    .orEmpty()
                if (!channel.isNullOrBlank()) {
                    channelStateManager.addNames(channel, names, false)
                }
            }
            "366" -> {
                // RPL_ENDOFNAMES has the form "<me> <channel>", so the channel is at index 1. This
                // completes the list built from the preceding 353 lines.
                val channel = message.params.getOrNull(1)
                if (!channel.isNullOrBlank()) {
                    channelStateManager.markNamesLoaded(channel)
                    val state = channelStateManager.get(channel)
                    emit(IRCEvent.NamesReceived(channel = channel, users = state.users))
                    emit(IRCEvent.ChannelStateChanged(channel, state))
                    runAutoJoinOnce()
                }
            }
            "311", "312", "317", "318", "319" -> {
                handleWhoisNumeric(message)
            }
            "600", "601", "604" -> {
                // 600 and 604 count as online and 601 as offline.
                handleWatchStatusNumeric(message)
            }
            "MODE" -> {
                handleModeMessage(message)
            }
            "PING" -> {
                // The token comes from the trailing text or the first param. The PONG goes through
                // the queue like any other command.
                val token = message.trailing ?: message.params.firstOrNull()
                if (!token.isNullOrBlank()) {
                    commands.pong(token)
                }
            }
        }
    }

    /**
     * The target is params[0], and the mode string is params[1], or the trailing text when there
     * is no params[1]. Arguments start at params[2], and a non-channel target is reported as
     * NICK_MODE without walking the letters.
     */
    private suspend fun handleModeMessage(message: IRCMessage) {
        val target = message.params.getOrNull(0) ?: return

        val modeString = message.params.getOrNull(1) ?: message.trailing ?: return

        val modeParams = if (message.params.size > 2) {
            message.params.drop(2)
        } else {
            emptyList()
        }

        if (!isChannelTarget(target)) {
            emit(
                IRCEvent.ModeChanged(
                    target = target,
                    byNick = message.nick ?: message.prefix,
                    mode = modeString,
                    args = modeParams,
                    type = IRCModeType.NICK_MODE
                )
            )
            return
        }

        var adding = true
        var paramIndex = 0
        var hasUserModeChanges = false

        // Walks the letters while tracking the current sign and the next argument. For "+ov-b
        // alice bob *!*@x": o takes alice (index 1), v takes bob (2), -b takes the mask (3).
        for (mode in modeString) {
            when (mode) {
                '+' -> adding = true
                '-' -> adding = false
                'o', 'v', 'h', 'a', 'q' -> {
                    val userNick = modeParams.getOrNull(paramIndex)
                    paramIndex += 1
                    if (!userNick.isNullOrBlank()) {
                        hasUserModeChanges = true
                        channelStateManager.updateUserMode(target, userNick, mode, adding)
                        emit(IRCEvent.ChannelStateChanged(target, channelStateManager.get(target)))
                    }
                }
                'b', 'e', 'I' -> {
                    if (modeConsumesArgument(mode, adding)) paramIndex += 1
                }
                'k' -> {
                    if (adding) paramIndex += 1
                }
                'l' -> {
                    if (adding) paramIndex += 1
                }
            }
        }

        // CHANNEL_USER_MODE is used when at least one prefix mode named a user, otherwise
        // CHANNEL_MODE. The full argument list is passed through either way.
        emit(
            IRCEvent.ModeChanged(
                target = target,
                byNick = message.nick ?: message.prefix,
                mode = modeString,
                args = modeParams,
                type = if (hasUserModeChanges) {
                    IRCModeType.CHANNEL_USER_MODE
                } else {
                    IRCModeType.CHANNEL_MODE
                }
            )
        )
    }

    private fun modeConsumesArgument(mode: Char, adding: Boolean): Boolean {
        return when (mode) {
            'b', 'e', 'I' -> true
            'k' -> adding
            'l' -> adding
            else -> false
        }
    }

    /**
     * A target counts as a channel when it starts with #, &, + or !.
     */
    private fun isChannelTarget(target: String): Boolean {
        if (target.isBlank()) return false
        return target.startsWith("#") || target.startsWith("&") || target.startsWith("+") || target.startsWith("!")
    }

    /**
     * Each reply carries the queried nick at params[1]. Entries are created on first sight, keyed
     * by the nick exactly as the server sends it; 318 removes the entry and emits it, and a 318
     * with no entry emits nothing.
     */
    private suspend fun handleWhoisNumeric(message: IRCMessage) {
        val params = message.params
        when (message.command) {
            "311" -> {
                // RPL_WHOISUSER: <server> <nick> <username> <host> * :<realname>
                val nick = params.getOrNull(1) ?: return
                val username = params.getOrNull(2)
                val host = params.getOrNull(3)
                val builder = whoisCache.getOrPut(nick) { WhoisBuilder(nick) }
                builder.username = username
                builder.host = host
                builder.realName = message.trailing
            }
            "312" -> {
                // RPL_WHOISSERVER: <server> <nick> <server> :<info>
                val nick = params.getOrNull(1) ?: return
                val server = params.getOrNull(2)
                val builder = whoisCache.getOrPut(nick) { WhoisBuilder(nick) }
                builder.server = server
            }
            "317" -> {
                // RPL_WHOISIDLE: <server> <nick> <idle> <signon> :seconds idle, signon time
                val nick = params.getOrNull(1) ?: return
                // A non-numeric idle value leaves idleSeconds null.
                val idleSeconds = params.getOrNull(2)?.toLongOrNull()
                val builder = whoisCache.getOrPut(nick) { WhoisBuilder(nick) }
                builder.idleSeconds = idleSeconds
            }
            "319" -> {
                // RPL_WHOISCHANNELS: <server> <nick> :<{[@|+]<channel><space>}>
                val nick = params.getOrNull(1) ?: return
                // Entries keep their status prefixes, for example "@#chan".
                val channels = message.trailing.orEmpty().split(" ").filter { it.isNotBlank() }
                val builder = whoisCache.getOrPut(nick) { WhoisBuilder(nick) }
                builder.channels = channels
            }
            "318" -> {
                // RPL_ENDOFWHOIS: <server> <nick> :End of /WHOIS list.
                val nick = params.getOrNull(1) ?: return
                val builder = whoisCache.remove(nick) ?: return
                emit(IRCEvent.Whois(info = builder.build()))
            }
        }
    }

    /**
     * "nick!user@host" gives "user@host". A prefix with no '!' or ending in '!' gives null, and so
     * does a null or blank one.
     */
    private fun extractHostmask(prefix: String?): String? {
        if (prefix.isNullOrBlank()) return null
        val bangIndex = prefix.indexOf('!')
        if (bangIndex in 0 until prefix.lastIndex) return prefix.substring(bangIndex + 1)
        return null
    }

    /**
     * True for a NOTICE whose prefix lacks '!', which includes a missing prefix, or whose target
     * is AUTH. "irc.example.net" to "me" counts as a server notice, while "bob!u@h" to "me" does
     * not.
     */
    private fun isServerNoticeMessage(message: IRCMessage): Boolean {
        val prefix = message.prefix.orEmpty()
        val hasUserPrefix = "!" in prefix
        val command = message.command
        val target = message.target.orEmpty()

        if (!command.equals("NOTICE", ignoreCase = true)) return false

        // Server NOTICE is usually from a host (no nick!user@host).
        // AUTH notices can be emitted as "AUTH :*** ..." before connection completes.
        return (!hasUserPrefix) || target.equals("AUTH", ignoreCase = true)
    }

    /**
     * The nick is params[1], then username, host and last-seen epoch seconds at 2 to 4. A missing
     * or non-numeric time becomes null, and a blank nick drops the message.
     */
    private suspend fun handleWatchStatusNumeric(message: IRCMessage) {
        val params = message.params
        val watchedNick = params.getOrNull(1).orEmpty()
        if (watchedNick.isBlank()) return

        val username = params.getOrNull(2)
        val host = params.getOrNull(3)
        val lastSeenEpochSeconds = params.getOrNull(4)?.toLongOrNull()
        val isOnline = message.command == "600" || message.command == "604"

        emit(
            IRCEvent.WatchStatusChanged(
                nick = watchedNick,
                username = username,
                host = host,
                timestamp = lastSeenEpochSeconds,
                isOnline = isOnline,
                rawCode = message.command
            )
        )
    }

    private fun sendQueued(line: String, priority: IRCOutgoingPriority = IRCOutgoingPriority.NORMAL) {
        outgoingQueue.enqueue(line, priority)
    }

    /**
     * Trims the line and writes it directly, bypassing the queue and its ordering. It throws
     * IllegalStateException when no transport is installed.
     */
    suspend fun sendRaw(line: String) {
        val normalized = line.trim()
        if (normalized.isBlank()) return
        sendRawNow(normalized)
    }

    private suspend fun sendRawNow(line: String) {
        val activeTransport = transport ?: throw IllegalStateException("IRC transport is not connected")
        activeTransport.writeLine(line)
        // RawOutgoing is emitted only after the write returns, so a failed write produces no echo.
        emit(IRCEvent.RawOutgoing(line))
    }

    /**
     * Unlike sendRaw it does not suspend; it only enqueues the line for the queue to write later.
     */
    fun sendRawQueued(line: String, priority: IRCOutgoingPriority = IRCOutgoingPriority.NORMAL) {
        val normalized = line.trim()
        if (normalized.isBlank()) return
        sendQueued(normalized, priority)
    }

    /**
     * MutableStateFlow ignores a value equal to the current one, but the StateChanged event is
     * emitted every time.
     */
    private suspend fun setState(state: IRCConnectionState) {
        _state.emit(state)
        emit(IRCEvent.StateChanged(state))
    }

    private suspend fun emit(event: IRCEvent) {
        _events.emit(event)
    }
}
