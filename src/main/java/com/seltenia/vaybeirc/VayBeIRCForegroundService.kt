/*
 * Keeps one IRC connection alive as a foreground service and turns the client's events into window
 * lines, nick lists, ping text, notifications and optional daily log files. Start intents are
 * dispatched in onStartCommand. CONNECT builds a new IRCClient on the shared serviceScope,
 * subscribes to its event flow before connecting, and makes it the current ircClient. Every event
 * then goes through handleEvent, which drops events from any client that is no longer current and
 * routes the rest to the state, server-message, private-message and notice handlers. Those
 * handlers write lines through addLine and update VayBeIRCRuntimeStore. Settings are re-read from
 * shared preferences for each event, and the ExoPlayer radio is only handled on the main thread.
 */
package com.seltenia.vaybeirc

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.seltenia.irccore.IRCClient
import com.seltenia.irccore.IRCConfig
import com.seltenia.irccore.IRCConnectionState
import com.seltenia.irccore.IRCEvent
import com.seltenia.irccore.IRCMessage
import com.seltenia.irccore.IRCOutgoingPriority
import com.seltenia.irccore.IRCTextFormatter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The only owner of the IRC connection. The activity drives it with start intents only (no
 * binding) and reads everything it shows from VayBeIRCRuntimeStore, which this service fills from
 * the client's events. The radio player lives here too, so it plays on the login screen as well.
 */
class VayBeIRCForegroundService : Service() {
    companion object {
        /**
         * Action names are ACTION_PREFIX plus a suffix such as "CONNECT". Extras are read in two
         * forms, some with EXTRA_PREFIX and some with plain "extra_" keys, so a sender must use
         * the exact key that onStartCommand reads for each action.
         */
        private const val ACTION_PREFIX = "com.seltenia.vaybeirc.action."
        private const val EXTRA_PREFIX = "com.seltenia.vaybeirc.extra."

        /**
         * Durt cooldowns: one nick can be durted again after the first, any nick after the second.
         */
        private const val DURT_SAME_NICK_COOLDOWN_MS = 60_000L
        /**
         * Both cooldowns are checked in sendDurt against timestamps that are set only when a durt
         * is actually sent, so a refused attempt restarts neither wait.
         */
        private const val DURT_GLOBAL_COOLDOWN_MS = 10_000L
        /**
         * Reason strings put into the IRC_DURT_SEND_RESULT broadcast; an allowed send carries an
         * empty reason.
         */
        private const val DURT_REASON_SAME_NICK = "same_nick"
        private const val DURT_REASON_GLOBAL = "global"
        private const val DURT_REASON_NOT_CONNECTED = "not_connected"

        /**
         * pingNow appends the queue time in milliseconds to this prefix. The PONG branch of
         * handleServerMessage measures only tokens that start with it, so a PONG to any other PING
         * leaves the ping text alone.
         */
        private const val PING_TOKEN_PREFIX = "vaybeirc_ping_"

        /**
         * filesDir/VayBeIRC/logs/<status|channels|private>/<target>/<yyyy-MM-dd>.txt, read back by the
         * activity's logs pages as UTF-8.
         */
        internal fun writeLog(context: Context, target: String, text: String, settings: AppSettings) {
            // Status is matched with ircEquals, so any letter case of "Status" goes to the status
            // folder. Any target that isChannelTarget rejects is filed as private.
            val category = when {
                ircEquals(target, "Status") -> LogCategory.STATUS
                isChannelTarget(target) -> LogCategory.CHANNELS
                else -> LogCategory.PRIVATE
            }
            // Characters not allowed in file names become "_", each whitespace run becomes one
            // "_", and the result is cut to 80 characters; "#a b/c" gives "#a_b_c".
            val safeTarget = target.replace(Regex("""[\\/:*?"<>|]"""), "_").replace(Regex("""\s+"""), "_").take(80)
            // One timestamp feeds both the file's day and the line's clock time, so a line written
            // across midnight carries the same day as the file it lands in.
            val now = Date()
            // Any I/O failure, including one inside clearOldLogs, loses only this line; the caller
            // never sees an exception.
            runCatching {
                val dir = File(File(File(File(context.filesDir, "VayBeIRC"), "logs"), category.folderName), safeTarget)
                // Locale.ROOT keeps the date in ASCII digits whatever the device language, so the
                // day-per-file names stay the same.
                val file = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now) + ".txt")
                // A file's first line of the day is when the logs older than the auto-clear period go.
                if (settings.autoClearLogsEnabled && !file.exists()) clearOldLogs(context, settings.autoClearLogsPeriod)
                // mkdirs runs after clearOldLogs, which may just have deleted this same target
                // folder if it had been left empty.
                dir.mkdirs()
                // appendText creates the file on the first write. A line looks like "[14:03:09]
                // <nick> hi" and is written as UTF-8 with a trailing newline.
                file.appendText("[" + SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(now) + "] " + text + "\n", Charsets.UTF_8)
            }
        }

        /**
         * Deletes the log files last written more than a day, a week or a month ago (the settings'
         * "daily", "weekly", "monthly"), and the target folders that leaves empty.
         */
        private fun clearOldLogs(context: Context, period: String) {
            // Any period other than "daily" or "monthly", an empty one included, keeps a week of
            // logs.
            val days = when (period) {
                "daily" -> 1
                "monthly" -> 30
                else -> 7
            }
            // The 24L makes the product a Long. For "monthly" it is 2,592,000,000 ms, which is
            // beyond Int's 2,147,483,647.
            val oldestKept = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
            val logsDir = File(File(context.filesDir, "VayBeIRC"), "logs")
            // walkBottomUp visits a folder's files before the folder itself, so a target folder
            // emptied by the deletes is already seen as empty in the same pass.
            logsDir.walkBottomUp().forEach {
                // Age is judged by last modification, which each append refreshes, so a day file
                // that is still being written is kept.
                if (it.isFile && it.lastModified() < oldestKept) {
                    it.delete()
                } else if (it.isDirectory && it.parentFile?.parentFile == logsDir && it.list().isNullOrEmpty()) {
                    it.delete()
                }
            }
        }
    }

    // The activity's ids (MainActivity.kt), so its onDestroy cancel and its channels match.
    private val statusTarget = "Status"
    /**
     * The same id is used by startForeground, by updatePersistentNotification and by the cancel in
     * exitApp, so all of them replace or remove one notification.
     */
    private val persistentNotificationId = 1001
    private val persistentNotificationChannelId = "vaybeirc_connection"
    /**
     * Channel for the per-message notifications from notifyMessage, kept apart from the
     * low-importance connection channel.
     */
    private val notificationChannelId = "vaybeirc_messages"
    /**
     * Extra that carries the window to open when a message notification is tapped.
     */
    private val notificationOpenTargetExtra = "extra_notification_open_target"

    /**
     * SupervisorJob keeps one failed coroutine, the client's included, from cancelling the rest.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lets code running on the IO dispatcher, such as afterRegistration, hand startRadio over to
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written on the main thread by connect, exitApp and onDestroy, and read from IO coroutines.
     * handleEvent compares it by identity to drop events from a client that has been replaced.
     */
    @Volatile private var ircClient: IRCClient? = null
    /**
     * Collector of the current client's events; it is replaced on each CONNECT and cancelled by
     * exitApp.
     */
    private var eventsJob: Job? = null

    /**
     * Content text of the persistent notification. It is set from intents, from state changes and
     * from numeric 001.
     */
    @Volatile private var statusText = VayBeIRCAppConfig.notificationWaitingText
    @Volatile private var notificationNick = ""
    /**
     * Set only by APP_VISIBILITY. It picks the foreground or background sound and vibration
     * settings, and decides whether a message notification is posted at all.
     */
    @Volatile private var appInForeground = false
    /**
     * Reset on each CONNECT and set on numeric 001. Before the first registration a RECONNECTING
     * state shows the connecting text, and after it the reconnecting text.
     */
    @Volatile private var registeredOnce = false

    // Login parts the client does not handle itself, from the last CONNECT.
    @Volatile private var nickServPassword = ""
    /**
     * Used only by afterRegistration, and only when autoOperEnabled is set and both the nick and
     * the password are non-blank.
     */
    @Volatile private var operNick = ""
    @Volatile private var operPassword = ""
    @Volatile private var autoOperEnabled = false

    /**
     * Keys are ircCaseFold values. Temporary blocks last until the connection ends.
     */
    private val tempBlockedNicks = ConcurrentHashMap.newKeySet<String>()
    /**
     * Channels whose NAMES was sent with tracking on. Their 353 lines are printed in Status until
     * the 366 that ends the list removes them.
     */
    private val namesShownInStatus = ConcurrentHashMap.newKeySet<String>()
    /**
     * Nicks whose WHOIS was sent with tracking on. The WHOIS numerics are printed until 318
     * removes the nick.
     */
    private val whoisShownInStatus = ConcurrentHashMap.newKeySet<String>()
    /**
     * A channel is added in hop before its PART, checked when our own PART arrives, and removed
     * when our own JOIN for it arrives.
     */
    private val hoppingChannels = ConcurrentHashMap.newKeySet<String>()

    /**
     * When the last PING line actually went out; the token carries the time it was queued.
     */
    @Volatile private var pingSentAtMillis = 0L
    /**
     * The exact token of the last outgoing PING, compared against each PONG's token.
     */
    @Volatile private var pingSentToken = ""

    /**
     * Maps a case-folded nick to the time of the last durt sent to it; the same-nick cooldown
     * check reads it.
     */
    private val durtSentAtByNick = ConcurrentHashMap<String, Long>()
    @Volatile private var lastDurtSentAtMillis = 0L

    /**
     * Per-target message notification ids, so CLEAR_TARGET_NOTIFICATIONS can cancel them.
     */
    private val notificationIdsByTarget = ConcurrentHashMap<String, MutableSet<Int>>()
    /**
     * Next message notification id. Starting at 1907 keeps the growing ids clear of the persistent
     * id 1001, and the counter is only incremented under the lock on notificationIdsByTarget.
     */
    private var notificationCounter = 1907

    // Touched only on the main thread, as ExoPlayer requires.
    private var radioPlayer: ExoPlayer? = null

    /**
     * Binding is refused, so every request arrives as a start intent.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both extras are taken before startForeground below, so the notification it posts already
        // shows the new text and nick.
        intent?.getStringExtra("extra_status_text")?.let { statusText = it }
        intent?.getStringExtra("extra_nick")?.let { notificationNick = it }

        // Every action may arrive through startForegroundService, so startForeground runs each time.
        createNotificationChannels()
        startForeground(persistentNotificationId, buildPersistentNotification())

        // An intent without an action, or with an unknown one, only refreshes the persistent
        // notification.
        when (intent?.action) {
            ACTION_PREFIX + "CONNECT" -> connect(intent)
            // Tracking defaults to true, so a raw line sent without this extra prints its NAMES or
            // WHOIS replies in Status.
            ACTION_PREFIX + "SEND_RAW" -> sendRaw(
                intent.getStringExtra("extra_raw_line").orEmpty(),
                intent.getBooleanExtra(EXTRA_PREFIX + "RAW_TRACK_NAMES_IN_STATUS", true)
            )
            // A missing or blank reason becomes "VayBeIRC disconnected".
            ACTION_PREFIX + "DISCONNECT" -> disconnect(
                intent.getStringExtra("extra_disconnect_reason").orEmpty().ifBlank { "VayBeIRC disconnected" }
            )
            ACTION_PREFIX + "EXIT_APP" -> exitApp()
            ACTION_PREFIX + "APP_VISIBILITY" -> appInForeground = intent.getBooleanExtra("extra_app_in_foreground", false)
            ACTION_PREFIX + "PING_NOW" -> pingNow()
            // Blank nicks are ignored when opening or closing private windows. The nick is passed
            // on as typed, not case-folded.
            ACTION_PREFIX + "PRIVATE_TARGET_OPENED" -> intent.getStringExtra("extra_irc_nick")?.trim()
                ?.takeIf { it.isNotBlank() }?.let { VayBeIRCRuntimeStore.addPrivateTarget(it) }
            ACTION_PREFIX + "PRIVATE_TARGET_CLOSED" -> intent.getStringExtra("extra_irc_nick")?.trim()
                ?.takeIf { it.isNotBlank() }?.let { VayBeIRCRuntimeStore.removePrivateTarget(it) }
            ACTION_PREFIX + "IRC_HOP" -> hop(intent.getStringExtra(EXTRA_PREFIX + "IRC_HOP_CHANNEL").orEmpty().trim())
            // The nick is stored case-folded, so blocking "Bob" also blocks "bob". The block lasts
            // until markDisconnected clears the set.
            ACTION_PREFIX + "TEMP_BLOCK_NICK" -> intent.getStringExtra("extra_irc_nick")?.trim()
                ?.takeIf { it.isNotBlank() }?.let { tempBlockedNicks.add(ircCaseFold(it)) }
            ACTION_PREFIX + "TEMP_UNBLOCK_NICK" -> intent.getStringExtra("extra_irc_nick")?.trim()
                ?.let { tempBlockedNicks.remove(ircCaseFold(it)) }
            ACTION_PREFIX + "IRC_SEND_DURT" -> sendDurt(intent.getStringExtra(EXTRA_PREFIX + "IRC_DURT_TARGET_NICK").orEmpty().trim())
            ACTION_PREFIX + "CLEAR_TARGET_NOTIFICATIONS" -> clearTargetNotifications(
                intent.getStringExtra("extra_notification_target").orEmpty()
            )
            // The toggle looks only at radioPlayer, which stopRadio nulls at once, so two quick
            // toggles start one player and then stop it.
            ACTION_PREFIX + "RADIO_TOGGLE" -> if (radioPlayer != null) stopRadio() else startRadio()
        }

        // START_NOT_STICKY means the system does not restart the service after the process is
        // killed, so the connection comes back only with a new CONNECT.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The radio is stopped first, on the main thread, as ExoPlayer requires.
        stopRadio()
        val client = ircClient
        // Cleared before the QUIT, so any event the closing client still emits fails handleEvent's
        // identity check.
        ircClient = null
        // The QUIT is written before the scope that runs the client's jobs is cancelled.
        if (client != null && client.state.value != IRCConnectionState.DISCONNECTED) {
            // runBlocking holds the main thread for at most the 2,000 ms timeout; a failed or
            // timed-out QUIT is ignored.
            runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(2_000L) { runCatching { client.disconnect(loadSettings().quitMessage) } }
            }
        }
        // Cancelling the scope ends the event collector and every coroutine the client launched in
        // it, which is why this comes after the QUIT.
        serviceScope.cancel()
        super.onDestroy()
    }

    // ---- intents ----

    private fun connect(intent: Intent) {
        // Blank extras fall back to defaults: the nick and username to VayBeIRCAppConfig values,
        // the real name to the username, and a blank alternative nick to null.
        val nick = intent.getStringExtra("extra_nick").orEmpty().trim().ifBlank { VayBeIRCAppConfig.defaultNick }
        val username = intent.getStringExtra("extra_username").orEmpty().trim().ifBlank { VayBeIRCAppConfig.defaultUsername }
        // Host, port, TLS and encoding come only from VayBeIRCAppConfig; the intent supplies the
        // identity alone.
        val config = IRCConfig(
            host = VayBeIRCAppConfig.ircHost,
            port = VayBeIRCAppConfig.ircPort,
            useTls = VayBeIRCAppConfig.ircUseTls,
            nick = nick,
            alternativeNick = intent.getStringExtra("extra_alternative_nick")?.trim()?.ifBlank { null },
            username = username,
            realName = intent.getStringExtra("extra_real_name").orEmpty().trim().ifBlank { username },
            encoding = VayBeIRCAppConfig.ircEncoding
        )
        // The NickServ and oper passwords are kept untrimmed, while the oper nick is trimmed.
        nickServPassword = intent.getStringExtra("extra_password").orEmpty()
        operNick = intent.getStringExtra(EXTRA_PREFIX + "OPER_NICK").orEmpty().trim()
        operPassword = intent.getStringExtra(EXTRA_PREFIX + "OPER_PASSWORD").orEmpty()
        autoOperEnabled = intent.getBooleanExtra(EXTRA_PREFIX + "AUTO_OPER_ENABLED", false)
        // Cleared so that this attempt's reconnecting states read as connecting until 001 arrives.
        registeredOnce = false

        // The previous client is kept so it can be disconnected after the new one is installed.
        val oldClient = ircClient
        // The old collector is stopped first. Any old event that still slips through is dropped by
        // handleEvent once ircClient points to the new client.
        eventsJob?.cancel()
        val client = IRCClient(config, serviceScope)
        // Set before the collector starts, because handleEvent's identity check compares each
        // event's client with this field.
        ircClient = client

        VayBeIRCRuntimeStore.setCurrentNick(nick)
        VayBeIRCRuntimeStore.setDebugState("CONNECTING")

        // UNDISPATCHED subscribes before connect() runs, so no early event is lost.
        eventsJob = serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Each event runs inside runCatching, so one failing handler neither cancels the
            // collector nor blocks later events.
            client.events.collect { event ->
                runCatching { handleEvent(client, event) }
            }
        }
        // The old client's QUIT and the new connect run in one coroutine, so the old connection is
        // closed, or has failed, before the new one starts.
        serviceScope.launch {
            oldClient?.let { runCatching { it.disconnect("Reconnecting") } }
            client.connect()
        }
    }

    /**
     * A line is dropped without any message to the caller when it is blank or when the client is
     * not CONNECTED.
     */
    private fun sendRaw(line: String, trackInStatus: Boolean) {
        val client = ircClient ?: return
        val cleanLine = line.trim()
        if (cleanLine.isBlank() || client.state.value != IRCConnectionState.CONNECTED) return

        // Replies to a tracked NAMES or WHOIS are printed in Status; untracked ones only update
        // the nick lists.
        if (trackInStatus) {
            // words always has at least one entry here because cleanLine is not blank, so first()
            // below always finds a command.
            val words = cleanLine.split(" ").filter { it.isNotBlank() }
            // The second word may list several targets: "NAMES #a,#b" tracks both channels. A line
            // with no second word tracks nothing.
            val names = words.getOrNull(1).orEmpty().split(",").filter { it.isNotBlank() }
            // The command is matched in any letter case, so "whois bob" is tracked too.
            when (words.first().uppercase(Locale.ROOT)) {
                "NAMES" -> names.forEach { namesShownInStatus.add(ircCaseFold(it)) }
                "WHOIS" -> names.forEach { whoisShownInStatus.add(ircCaseFold(it)) }
            }
        }
        // Queued at the client's default priority, unlike the HIGH priority that pingNow uses.
        client.sendRawQueued(cleanLine)
    }

    private fun disconnect(reason: String) {
        val client = ircClient
        // The QUIT runs in the background. ircClient stays set, so the client's later state events
        // are still handled, and a later CONNECT disconnects it again as the old client.
        serviceScope.launch { client?.let { runCatching { it.disconnect(reason) } } }
        // The store and the notification are marked disconnected at once, without waiting for the
        // client's DISCONNECTED state.
        markDisconnected()
        statusText = VayBeIRCAppConfig.notificationDisconnectedText
        updatePersistentNotification()
    }

    private fun exitApp() {
        val client = ircClient
        // ircClient is cleared first, so events from the closing client are dropped.
        ircClient = null
        eventsJob?.cancel()
        stopRadio()
        markDisconnected()
        // STOP_FOREGROUND_REMOVE takes the foreground notification down. The explicit cancel also
        // removes a copy posted through updatePersistentNotification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(persistentNotificationId)
        // stopSelf runs in the same coroutine after the QUIT. onDestroy then finds ircClient null
        // and skips its own QUIT.
        serviceScope.launch {
            // A blank quit message in the settings falls back to the default text.
            client?.let { runCatching { it.disconnect(loadSettings().quitMessage.trim().ifBlank { "VayBeIRC kullanıcısı çıktı." }) } }
            stopSelf()
        }
    }

    private fun pingNow() {
        val client = ircClient ?: return
        if (client.state.value != IRCConnectionState.CONNECTED) return
        // The token holds the queue time, and handleEvent's RawOutgoing branch records when the
        // line really went out. HIGH priority lets the PING pass ordinary queued lines, so
        // queueing adds less to the measured time.
        client.sendRawQueued("PING :$PING_TOKEN_PREFIX${System.currentTimeMillis()}", IRCOutgoingPriority.HIGH)
    }

    /**
     * PART and JOIN again; the window stays because its own PART is expected.
     */
    private fun hop(channel: String) {
        // Only names starting with "#" are hopped, and only while CONNECTED.
        val client = ircClient ?: return
        if (!channel.startsWith("#") || client.state.value != IRCConnectionState.CONNECTED) return
        // Marked before the PART so that the Parted handler keeps the window instead of removing
        // the joined target.
        hoppingChannels.add(ircCaseFold(channel))
        val partMessage = loadSettings().partMessage.trim()
        // A blank part message sends a bare PART.
        client.sendRawQueued(if (partMessage.isNotBlank()) "PART $channel :$partMessage" else "PART $channel")
        client.sendRawQueued("JOIN $channel")
    }

    private fun sendDurt(targetNick: String) {
        // A blank nick is dropped without a result broadcast.
        if (targetNick.isBlank()) return
        val client = ircClient
        val now = System.currentTimeMillis()
        // The cooldown key is case-folded, so "Bob" and "bob" share one wait.
        val key = ircCaseFold(targetNick)
        // A nick that was never durted gives 0 + 60,000 − now, which is far below zero, so it
        // never blocks. Example: a durt to bob at t=0 followed by another at t=45,000 leaves
        // 15,000 ms.
        val sameNickRemaining = (durtSentAtByNick[key] ?: 0L) + DURT_SAME_NICK_COOLDOWN_MS - now
        val globalRemaining = lastDurtSentAtMillis + DURT_GLOBAL_COOLDOWN_MS - now

        // The checks run in this order: not connected, then the same-nick wait, then the global
        // wait. With bob durted 45,000 ms ago, the same-nick reason wins even though the 10,000 ms
        // global wait is over.
        val (allowed, reason, remainingMs) = when {
            client == null || client.state.value != IRCConnectionState.CONNECTED -> Triple(false, DURT_REASON_NOT_CONNECTED, 0L)
            sameNickRemaining > 0 -> Triple(false, DURT_REASON_SAME_NICK, sameNickRemaining)
            globalRemaining > 0 -> Triple(false, DURT_REASON_GLOBAL, globalRemaining)
            else -> Triple(true, "", 0L)
        }
        // The client != null test lets client be used below without !!; allowed is only true when
        // client is non-null.
        if (allowed && client != null) {
            durtSentAtByNick[key] = now
            lastDurtSentAtMillis = now
            client.sendRawQueued("PRIVMSG $targetNick :\u0001DURT\u0001")
            // The sender's window shakes too (the activity's own durt shake tick is no longer drawn).
            VayBeIRCRuntimeStore.bumpDurtVisualTick()
        }

        // The result is broadcast to this package for every non-blank attempt, whether allowed or
        // not. The remaining time is rounded up to whole seconds: 15,001 ms reports 16 and 0
        // reports 0.
        sendBroadcast(
            Intent(ACTION_PREFIX + "IRC_DURT_SEND_RESULT")
                .setPackage(packageName)
                .putExtra(EXTRA_PREFIX + "IRC_DURT_TARGET_NICK", targetNick)
                .putExtra(EXTRA_PREFIX + "IRC_DURT_SEND_ALLOWED", allowed)
                .putExtra(EXTRA_PREFIX + "IRC_DURT_SEND_REMAINING_SECONDS", (remainingMs + 999L) / 1000L)
                .putExtra(EXTRA_PREFIX + "IRC_DURT_SEND_REASON", reason)
        )
    }

    private fun markDisconnected() {
        // Called both for explicit disconnects and for every client state other than CONNECTED.
        VayBeIRCRuntimeStore.setConnectionAlive(false)
        VayBeIRCRuntimeStore.setDebugState("DISCONNECTED")
        VayBeIRCRuntimeStore.setPingText("-")
        VayBeIRCRuntimeStore.setOperLoggedIn(false)
        // Clearing the set here ends every temporary block together with the connection.
        tempBlockedNicks.clear()
    }

    // ---- IRC events ----

    private fun handleEvent(client: IRCClient, event: IRCEvent) {
        // Events of a replaced client are ignored.
        if (client !== ircClient) return
        // Settings are read from preferences for each event, so a change made in the activity
        // applies from the next event on.
        val settings = loadSettings()
        when (event) {
            is IRCEvent.StateChanged -> handleStateChanged(event.state)
            is IRCEvent.Error -> addLine(statusTarget, "\u000304* Bağlantı hatası: ${event.throwable.message ?: event.throwable}\u000f", settings)
            is IRCEvent.RawOutgoing -> if (event.line.startsWith("PING :$PING_TOKEN_PREFIX")) {
                pingSentAtMillis = System.currentTimeMillis()
                pingSentToken = event.line.removePrefix("PING :")
            }
            is IRCEvent.MessageReceived -> handleServerMessage(client, event.message, settings)
            is IRCEvent.PrivateMessage -> handlePrivateMessage(client, event, settings)
            is IRCEvent.Notice -> handleNotice(event, settings)
            is IRCEvent.Joined -> {
                if (event.isMe) {
                    // Whether the window already existed is checked before addJoinedTarget, which
                    // would otherwise make the channel always known.
                    val known = VayBeIRCRuntimeStore.state.value.joinedTargets.any { ircEquals(it, event.channel) }
                    VayBeIRCRuntimeStore.addJoinedTarget(event.channel)
                    // Our own JOIN ends a hop.
                    hoppingChannels.remove(ircCaseFold(event.channel))
                    // A newly joined channel opens in front; a rejoined window keeps its place.
                    if (!known) VayBeIRCRuntimeStore.setActiveTarget(storedChannel(event.channel))
                    // Lines go through storedChannel, which uses the stored spelling, so "#Chan"
                    // and "#chan" share one window.
                    addLine(storedChannel(event.channel), "\u000303* Şimdi ${event.channel} kanalındasınız\u000f", settings)
                } else if (settings.showJoinMessages) {
                    addLine(storedChannel(event.channel), "\u000303* ${eventUser(event.nick, event.hostmask, settings)} ${event.channel} kanalına katıldı\u000f", settings)
                }
            }
            is IRCEvent.Parted -> {
                // On our own PART the window closes, unless a hop is running; then it stays and
                // the queued JOIN brings us back.
                if (isMe(event.nick)) {
                    // A hop keeps the window: the JOIN after this PART is already queued.
                    if (!hoppingChannels.contains(ircCaseFold(event.channel))) {
                        VayBeIRCRuntimeStore.removeJoinedTarget(event.channel)
                    }
                } else if (settings.showPartMessages) {
                    addLine(storedChannel(event.channel), "\u000303* ${eventUser(event.nick, event.hostmask, settings)} ${event.channel} kanalından ayrıldı${reasonText(event.reason)}\u000f", settings)
                }
            }
            is IRCEvent.UserQuit -> if (settings.showQuitMessages) {
                // One quit line is written into each channel the event lists.
                val text = "\u000302* ${eventUser(event.nick, event.hostmask, settings)} sunucudan çıktı${reasonText(event.reason)}\u000f"
                event.channels.forEach { addLine(storedChannel(it), text, settings) }
            }
            is IRCEvent.UserNickChanged -> {
                // Our own nick change updates the store, the notification title and Status even
                // when nick change messages are hidden.
                if (isMe(event.oldNick)) {
                    VayBeIRCRuntimeStore.setCurrentNick(event.newNick)
                    notificationNick = event.newNick
                    updatePersistentNotification()
                    addLine(statusTarget, "\u000303* Yeni nickiniz: ${event.newNick}\u000f", settings)
                }
                if (settings.showNickChangeMessages) {
                    // The line is repeated in every channel the event lists.
                    val text = "\u000303* ${event.oldNick} artık ${event.newNick} olarak biliniyor\u000f"
                    event.channels.forEach { addLine(storedChannel(it), text, settings) }
                }
            }
            is IRCEvent.TopicChanged -> if (settings.showTopicMessages) {
                addLine(storedChannel(event.channel), "\u000303* ${event.byNick ?: "?"} konuyu değiştirdi: \u000f${event.formattedTopic.rawText}", settings)
            }
            is IRCEvent.ModeChanged -> if (settings.showModeChangeMessages) {
                // Mode changes on a channel go to that channel, and all others, such as user modes
                // on our own nick, go to Status.
                val target = if (isChannelTarget(event.target)) storedChannel(event.target) else statusTarget
                // A mode "+o" with args ["bob"] gives "+o bob".
                val modeText = (listOf(event.mode) + event.args).joinToString(" ")
                addLine(target, "\u000303* ${event.byNick ?: "?"} modu ayarladı: $modeText\u000f", settings)
            }
            is IRCEvent.UserKicked -> {
                val text = "\u000304* ${event.targetNick}, ${event.byNick ?: "?"} tarafından ${event.channel} kanalından atıldı${reasonText(event.reason)}\u000f"
                // When we are kicked and auto-rejoin is on, the window stays and a JOIN is sent at
                // once. Otherwise the window is closed and the kick is reported in Status.
                if (isMe(event.targetNick)) {
                    if (settings.autoRejoinOnKick) {
                        addLine(storedChannel(event.channel), text, settings)
                        client.sendRawQueued("JOIN ${event.channel}")
                    } else {
                        VayBeIRCRuntimeStore.removeJoinedTarget(event.channel)
                        addLine(statusTarget, text, settings)
                    }
                } else if (settings.showKickMessages) {
                    // Kicks of other users are shown only when the setting allows.
                    addLine(storedChannel(event.channel), text, settings)
                }
            }
            is IRCEvent.ChannelStateChanged -> if (event.state.joined) {
                // A nick list is replaced as a whole, and only while the channel state says
                // joined.
                VayBeIRCRuntimeStore.setNickItems(event.channel, event.state.users.map {
                    VayBeIRCNickItem(nick = it.nick, prefix = it.prefix.orEmpty(), modes = it.modes)
                })
            }
            is IRCEvent.WatchStatusChanged -> {
                // Username and host are joined as "u@h". When neither is known, the blank result
                // becomes null, so eventUser shows the bare nick.
                val who = eventUser(event.nick, listOfNotNull(event.username, event.host).joinToString("@").ifBlank { null }, settings)
                // 600 is a WATCH logon and 601 a logoff; any other code, such as 604 for a nick
                // already online, is shown as online.
                val text = when (event.rawCode) {
                    "600" -> "\u000303* Notify: $who bağlandı\u000f"
                    "601" -> "\u000302* Notify: $who ayrıldı\u000f"
                    else -> "\u000303* Notify: $who çevrimiçi\u000f"
                }
                addLine(statusTarget, text, settings)
            }
            is IRCEvent.InitialNickRejected -> sendBroadcast(
                Intent(ACTION_PREFIX + "IRC_INITIAL_NICK_REJECTED")
                    .setPackage(packageName)
                    .putExtra(EXTRA_PREFIX + "IRC_REJECTED_NICK", event.rejectedNick)
            )
            // Nick lists come from the ChannelStateChanged sent with each NamesReceived; WHOIS
            // replies are printed from their numerics in handleServerMessage.
            is IRCEvent.NamesReceived, is IRCEvent.Whois, is IRCEvent.RawIncoming -> Unit
        }
    }

    private fun handleStateChanged(state: IRCConnectionState) {
        // Any state other than CONNECTED clears the alive flag. CONNECTED alone does not set it;
        // that waits for numeric 001.
        if (state != IRCConnectionState.CONNECTED) markDisconnected()
        VayBeIRCRuntimeStore.setDebugState(state.name)
        when (state) {
            // Nothing is shown on CONNECTED itself; numeric 001 sets the connected text.
            IRCConnectionState.CONNECTED -> Unit
            IRCConnectionState.RECONNECTING -> {
                statusText = if (registeredOnce) {
                    VayBeIRCAppConfig.notificationReconnectingText
                } else {
                    VayBeIRCAppConfig.notificationConnectingText
                }
            }
            IRCConnectionState.DISCONNECTED -> statusText = VayBeIRCAppConfig.notificationDisconnectedText
        }
        // The notification is refreshed after every state change.
        updatePersistentNotification()
    }

    private fun handleServerMessage(client: IRCClient, message: IRCMessage, settings: AppSettings) {
        val params = message.params
        when (message.command) {
            "001" -> {
                // In 001 the first parameter is the nick the server accepted, which may differ
                // from the requested one. A missing parameter keeps the store's current nick.
                val nick = params.firstOrNull().orEmpty().ifBlank { VayBeIRCRuntimeStore.state.value.currentNick }
                registeredOnce = true
                VayBeIRCRuntimeStore.setCurrentNick(nick)
                VayBeIRCRuntimeStore.setConnectionAlive(true)
                notificationNick = nick
                statusText = VayBeIRCAppConfig.notificationConnectedText
                updatePersistentNotification()
                addLine(statusTarget, serverText(message), settings)
                // Login commands and joins start only after 001, once the server accepts commands.
                afterRegistration(client, settings)
            }
            "381" -> {
                // 381 marks a successful OPER, and markDisconnected clears it again.
                VayBeIRCRuntimeStore.setOperLoggedIn(true)
                addLine(statusTarget, serverText(message), settings)
            }
            "332" -> addLine(storedChannel(params.getOrNull(1).orEmpty()), "\u000303* Konu: \u000f${message.trailing.orEmpty()}", settings)
            "333" -> addLine(storedChannel(params.getOrNull(1).orEmpty()), "\u000303* Konuyu ayarlayan: ${params.getOrNull(2).orEmpty()}\u000f", settings)
            "353" -> if (namesShownInStatus.contains(ircCaseFold(params.getOrNull(2).orEmpty()))) {
                // In a 353 reply the channel is the third parameter, as in "353 me = #chan
                // :nicks".
                addLine(statusTarget, "* ${params.getOrNull(2)}: ${message.trailing.orEmpty()}", settings)
            }
            "366" -> if (namesShownInStatus.remove(ircCaseFold(params.getOrNull(1).orEmpty()))) {
                // remove returns true only for a tracked channel and also ends its tracking, so
                // the end-of-names line shows once.
                addLine(statusTarget, serverText(message), settings)
            }
            "367" -> {
                // A 367 fills the ban list only while a request is active for the same channel;
                // otherwise the line is printed in Status.
                val state = VayBeIRCRuntimeStore.state.value
                if (state.banListRequestActive && ircEquals(params.getOrNull(1).orEmpty(), state.banListChannel)) {
                    VayBeIRCRuntimeStore.addBanListEntry(
                        VayBeIRCBanListEntry(
                            channel = params.getOrNull(1).orEmpty(),
                            mask = params.getOrNull(2).orEmpty(),
                            setter = params.getOrNull(3).orEmpty(),
                            timestamp = params.getOrNull(4).orEmpty()
                        )
                    )
                } else {
                    addLine(statusTarget, serverText(message), settings)
                }
            }
            "368" -> if (VayBeIRCRuntimeStore.state.value.banListRequestActive) {
                // 368 ends the active ban list request; with no request active it is shown in
                // Status.
                VayBeIRCRuntimeStore.finishBanListRequest()
            } else {
                addLine(statusTarget, serverText(message), settings)
            }
            // WATCH numerics come through WatchStatusChanged.
            "600", "601", "604" -> Unit
            "311", "312", "313", "317", "319", "330", "338", "378", "671" -> {
                // In these WHOIS numerics the target nick is the second parameter.
                if (whoisShownInStatus.contains(ircCaseFold(params.getOrNull(1).orEmpty()))) {
                    addLine(statusTarget, serverText(message), settings)
                }
            }
            "318" -> if (whoisShownInStatus.remove(ircCaseFold(params.getOrNull(1).orEmpty()))) {
                // 318 ends the WHOIS and its tracking, the same way 366 does for NAMES.
                addLine(statusTarget, serverText(message), settings)
            }
            "PONG" -> {
                // The token is the trailing part, or the last parameter when the server sends no
                // trailing part.
                val token = message.trailing ?: params.lastOrNull().orEmpty()
                // A PONG can be read before the RawOutgoing of its PING is handled; then the queue
                // time in the token is used.
                val sentAt = if (token == pingSentToken) pingSentAtMillis else token.removePrefix(PING_TOKEN_PREFIX).toLongOrNull()
                // A token without the prefix, or with a non-numeric tail and no recorded send,
                // changes nothing.
                if (token.startsWith(PING_TOKEN_PREFIX) && sentAt != null) {
                    VayBeIRCRuntimeStore.setPingText("${System.currentTimeMillis() - sentAt} ms")
                }
            }
            "INVITE" -> {
                // The channel is the trailing part, or else the second parameter.
                val channel = message.trailing ?: params.getOrNull(1).orEmpty()
                addLine(statusTarget, "\u000303* ${message.nick} sizi $channel kanalına davet etti\u000f", settings)
                // The invite is always shown. A JOIN follows only when the setting allows it and a
                // channel was given.
                if (settings.autoJoinOnInvite && channel.isNotBlank()) client.sendRawQueued("JOIN $channel")
            }
            "ERROR" -> addLine(statusTarget, "\u000304* ${message.trailing.orEmpty()}\u000f", settings)
            else -> if (message.command.length == 3 && message.command.all { it.isDigit() }) {
                // Other three-digit numerics go to Status; any other command not handled above is
                // dropped.
                addLine(statusTarget, serverText(message), settings)
            }
        }
    }

    /**
     * After 001: NickServ, OPER, WATCH, then the auto-join list and the windows kept from before.
     */
    private fun afterRegistration(client: IRCClient, settings: AppSettings) {
        // Queued first, so the NickServ IDENTIFY goes out before the OPER, WATCH and JOIN lines
        // below.
        if (nickServPassword.isNotBlank()) {
            client.sendRawQueued("PRIVMSG NickServ :IDENTIFY $nickServPassword")
        }
        if (autoOperEnabled && operNick.isNotBlank() && operPassword.isNotBlank()) {
            client.sendRawQueued("OPER $operNick $operPassword")
        }
        // "a, b" becomes "WATCH +a +b"; an empty list sends nothing.
        val watchList = splitList(settings.notifyNickList)
        if (watchList.isNotEmpty()) {
            client.sendRawQueued("WATCH " + watchList.joinToString(" ") { "+$it" })
        }
        // The auto-join list comes before the windows kept from the last connection, and
        // distinctBy keeps the first spelling. "#Chan" in the list plus a kept "#chan" gives a
        // single JOIN #Chan.
        val channels = (splitList(settings.autoJoinChannelList) + VayBeIRCRuntimeStore.state.value.joinedTargets)
            .distinctBy { ircCaseFold(it) }
        channels.forEach { client.sendRawQueued("JOIN $it") }
        // The first ping is sent at once so the ping text fills in right after login.
        pingNow()
        if (settings.autoPlayRadioOnConnect) {
            // Posted to the main thread, since this runs on the IO event collector and ExoPlayer
            // must be used on the main thread.
            mainHandler.post { startRadio() }
        }
    }

    private fun handlePrivateMessage(client: IRCClient, event: IRCEvent.PrivateMessage, settings: AppSettings) {
        val fromNick = event.fromNick.orEmpty()
        // Blocked or nickless senders are dropped before anything else, CTCP requests included, so
        // they get no VERSION or PING reply.
        if (fromNick.isBlank() || isBlocked(fromNick, settings)) return
        val rawText = event.formattedText.rawText

        if (rawText.startsWith("\u0001")) {
            val ctcp = rawText.trim('\u0001')
            val command = ctcp.substringBefore(" ").uppercase(Locale.ROOT)
            val argument = ctcp.substringAfter(" ", "")
            when (command) {
                "ACTION" -> Unit
                "DURT", "DÜRT" -> {
                    // A durt shows only as receiveDurt's Status line, never as a chat line.
                    receiveDurt(fromNick, settings)
                    return
                }
                "VERSION" -> client.sendRawQueued(
                    "NOTICE $fromNick :\u0001VERSION ${VayBeIRCAppConfig.appName} ${VayBeIRCAppConfig.appVersionName} " +
                        "(${VayBeIRCAppConfig.appClientDescription}, ${VayBeIRCAppConfig.appPlatform})\u0001"
                )
                "PING" -> client.sendRawQueued("NOTICE $fromNick :\u0001PING $argument\u0001")
            }
            // Every CTCP other than ACTION, answered or not, ends here with a Status note such as
            // "[bob VERSION]".
            if (command != "ACTION") {
                addLine(statusTarget, "\u000304* [$fromNick $command]\u000f", settings)
                return
            }
        }

        val toChannel = isChannelTarget(event.target.orEmpty())
        val target = if (toChannel) {
            // A private message reuses the spelling of an existing private window with the sender,
            // or opens a new window under the sender's nick.
            storedChannel(event.target.orEmpty())
        } else {
            VayBeIRCRuntimeStore.state.value.privateTargets.firstOrNull { ircEquals(it, fromNick) }
                ?: fromNick.also { VayBeIRCRuntimeStore.addPrivateTarget(it) }
        }
        // A mention needs our nick as a whole token, and neither the sender nor the window may be
        // on a mention-blocked list.
        val mention = mentionsMe(event.text) &&
            splitList(settings.mentionBlockedNickList).none { ircEquals(it, fromNick) } &&
            splitList(settings.mentionBlockedChannelList).none { ircEquals(it, target) }

        // Shortcodes become emoji only for display; notifyMessage gets the raw text and converts
        // it itself.
        val displayText = EmojiShortcodeMap.convertShortcodeToEmojiForDisplay(rawText)
        // In a channel the nick gets its mode prefix from the stored nick list, for example
        // "@bob"; private windows show the bare nick.
        val visibleNick = if (toChannel) nickPrefix(target, fromNick) + fromNick else fromNick
        if (rawText.startsWith("\u0001ACTION")) {
            val actionText = displayText.removePrefix("\u0001ACTION").trim().trimEnd('\u0001')
            // The same look as the activity's own /me line; a mention is red.
            addLine(target, "\u0003${if (mention) "04" else "06"}* $visibleNick $actionText\u000f", settings, mention)
        } else {
            // A normal message keeps the nick as a separate prefix, which addLine also writes into
            // the log.
            addLine(target, displayText, settings, mention, prefix = "<$visibleNick> ")
        }

        // Channel lines notify only when they mention us, while private lines always notify.
        // toChannel is what notifyMessage receives as its mention flag.
        if (mention || !toChannel) {
            notifyMessage(target, fromNick, rawText.trim('\u0001'), toChannel, settings)
        }
    }

    private fun handleNotice(event: IRCEvent.Notice, settings: AppSettings) {
        val from = event.from.orEmpty().ifBlank { "?" }
        // Server notices follow only their own setting and never go through the block list.
        if (event.isServerNotice) {
            if (settings.showServerNoticeMessages) {
                addLine(statusTarget, "\u000305-$from- \u000f${event.formattedText.rawText}", settings)
            }
            return
        }
        // A blocked nick loses both its CTCP replies and its plain notices.
        if (isBlocked(from, settings)) return

        val rawText = event.formattedText.rawText
        // A CTCP reply, e.g. to /ping: the peer echoes the millis it was sent.
        if (rawText.startsWith("\u0001")) {
            val ctcp = rawText.trim('\u0001')
            val command = ctcp.substringBefore(" ").uppercase(Locale.ROOT)
            val argument = ctcp.substringAfter(" ", "")
            // Example: a PING reply echoing 1000 that is read at 1250 shows "250 ms"; a
            // non-numeric echo is shown as it came.
            val text = if (command == "PING" && argument.trim().toLongOrNull() != null) {
                "${System.currentTimeMillis() - argument.trim().toLong()} ms"
            } else {
                argument
            }
            addLine(statusTarget, "\u000304* [$from $command yanıtı] $text\u000f", settings)
            return
        }

        // This setting hides only plain user notices; the CTCP replies above are still shown.
        if (!settings.showUserNoticeMessages) return
        val target = event.target.orEmpty()
        // A notice never opens a new window. It goes to its channel, to an existing private window
        // with the sender, or to Status.
        val window = when {
            isChannelTarget(target) -> storedChannel(target)
            else -> VayBeIRCRuntimeStore.state.value.privateTargets.firstOrNull { ircEquals(it, from) } ?: statusTarget
        }
        addLine(window, "\u000305-$from- \u000f$rawText", settings)
    }

    private fun receiveDurt(fromNick: String, settings: AppSettings) {
        // The durt is recorded in Status, and both the store tick and the broadcast let the
        // activity react to it.
        addLine(statusTarget, "\u000304* $fromNick sizi dürttü!\u000f", settings)
        VayBeIRCRuntimeStore.bumpDurtVisualTick()
        sendBroadcast(
            Intent(ACTION_PREFIX + "IRC_DURT_EFFECT")
                .setPackage(packageName)
                .putExtra(EXTRA_PREFIX + "IRC_DURT_FROM_NICK", fromNick)
        )
        // The foreground or background settings are chosen from appInForeground at the moment the
        // durt arrives.
        val sound = if (appInForeground) settings.notifyForegroundDurtSoundEnabled else settings.notifyBackgroundDurtSoundEnabled
        val vibration = if (appInForeground) settings.notifyForegroundDurtVibrationEnabled else settings.notifyBackgroundDurtVibrationEnabled
        if (sound) playDurtSound()
        if (vibration) vibratePhone()
    }

    // ---- lines ----

    /**
     * Appends a chat line, marks its window (unless it is the one being viewed) and logs it.
     */
    private fun addLine(target: String, text: String, settings: AppSettings, highlight: Boolean = false, prefix: String = "") {
        // A blank target falls back to Status.
        val cleanTarget = target.ifBlank { statusTarget }
        // The text is parsed into formatting spans before it is stored; the prefix stays plain.
        VayBeIRCRuntimeStore.appendFormattedMessage(cleanTarget, prefix, IRCTextFormatter.parse(text))
        // The window being viewed is never marked unread. Other windows are marked, with a
        // highlight when the line is a mention.
        if (!ircEquals(cleanTarget, VayBeIRCRuntimeStore.state.value.activeTarget)) {
            VayBeIRCRuntimeStore.markTargetUnread(cleanTarget, highlight)
        }
        if (settings.loggingEnabled) {
            // The log gets the prefix and the unparsed text, IRC formatting codes included.
            writeLog(this, cleanTarget, prefix + text, settings)
        }
    }

    /**
     * Numeric and server lines without our own nick in front, e.g. "001 me :Welcome" gives
     * "Welcome".
     */
    private fun serverText(message: IRCMessage): String {
        // The trailing part follows the middle parameters, so "433 me bob :Nickname is already in
        // use" gives "bob Nickname is already in use".
        return (message.params.drop(1) + listOfNotNull(message.trailing)).joinToString(" ")
    }

    private fun eventUser(nick: String?, hostmask: String?, settings: AppSettings): String {
        return when {
            nick.isNullOrBlank() -> "?"
            // In the default "nick_host" mode a known hostmask shows as "bob (u@h)"; a missing
            // nick shows "?".
            settings.eventUserDisplayMode == "nick_host" && !hostmask.isNullOrBlank() -> "$nick ($hostmask)"
            else -> nick
        }
    }

    /**
     * "bye" gives " (bye)" with a leading space, so callers append it directly.
     */
    private fun reasonText(reason: String?): String = if (reason.isNullOrBlank()) "" else " ($reason)"

    private fun nickPrefix(channel: String, nick: String): String {
        // Returns empty when the nick is not in the channel's stored list.
        return VayBeIRCRuntimeStore.getNickItems(channel).firstOrNull { ircEquals(it.nick, nick) }?.prefix.orEmpty()
    }

    private fun storedChannel(channel: String): String {
        // Falls back to the given name when no joined window matches it.
        return VayBeIRCRuntimeStore.state.value.joinedTargets.firstOrNull { ircEquals(it, channel) } ?: channel
    }

    private fun isMe(nick: String?): Boolean {
        // Compared with the store's current nick, which 001 and our own nick changes keep up to
        // date.
        return !nick.isNullOrBlank() && ircEquals(nick, VayBeIRCRuntimeStore.state.value.currentNick)
    }

    private fun isBlocked(nick: String, settings: AppSettings): Boolean {
        // Temporary blocks are looked up in the case-folded set, while the settings list is
        // compared with ircEquals.
        return tempBlockedNicks.contains(ircCaseFold(nick)) ||
            splitList(settings.blockedNickList).any { ircEquals(it, nick) }
    }

    /**
     * Whole tokens only, so "alice" does not mention "ali" but "ali:" does.
     */
    private fun mentionsMe(text: String): Boolean {
        val nick = VayBeIRCRuntimeStore.state.value.currentNick
        if (nick.isBlank()) return false
        // The separators cut "ali: hi" into "ali", "" and "hi", so a nick followed by a colon
        // still counts as a mention.
        return text.split(" ", ",", ":", ";", ".", "!", "?", "\t", "\n", "\r", "(", ")", "[", "]", "{", "}", "<", ">")
            .any { ircEquals(it, nick) }
    }

    private fun splitList(value: String): List<String> {
        // Spaces, commas and semicolons all separate entries, so "a, b;c" gives a, b and c.
        return value.split(Regex("[\\s,;]+")).map { it.trim() }.filter { it.isNotBlank() }
    }

    // ---- notifications ----

    private fun createNotificationChannels() {
        // Notification channels exist only from Android O on; earlier versions post without one.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel is created only when it is missing, so a channel already on the device keeps
        // its current settings.
        if (manager.getNotificationChannel(persistentNotificationChannelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(persistentNotificationChannelId, "VayBeIRC Bağlantı Durumu", NotificationManager.IMPORTANCE_LOW).apply {
                    // Low importance with no sound or vibration keeps the persistent notification
                    // quiet.
                    description = "VayBeIRC sabit bağlantı bildirimi"
                    setShowBadge(false)
                    enableVibration(false)
                    setSound(null, null)
                }
            )
        }
        if (manager.getNotificationChannel(notificationChannelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(notificationChannelId, "VayBeIRC Mesaj Bildirimleri", NotificationManager.IMPORTANCE_HIGH).apply {
                    // High importance lets message notifications pop up; notifyMessage still marks
                    // each one silent.
                    description = "Özel mesaj ve seslenme bildirimleri"
                    enableVibration(true)
                    setShowBadge(true)
                }
            )
        }
    }

    private fun buildPersistentNotification(): Notification {
        // Until a nick is set from an intent or an event, the title uses the store's current nick.
        val nick = notificationNick.ifBlank { VayBeIRCRuntimeStore.state.value.currentNick }
        return NotificationCompat.Builder(this, persistentNotificationChannelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("VayBeIRC - $nick")
            .setContentText(statusText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openAppPendingIntent(""))
            .build()
    }

    private fun updatePersistentNotification() {
        // On Android 13 and later, updates are skipped while the notification permission is
        // missing.
        if (!canPostNotifications()) return
        NotificationManagerCompat.from(this).notify(persistentNotificationId, buildPersistentNotification())
    }

    private fun openAppPendingIntent(target: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking
            // a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (target.isNotBlank()) putExtra(notificationOpenTargetExtra, target)
        }
        // The request code is the target's hash, so each window gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extra. FLAG_IMMUTABLE is required for PendingIntents
        // from Android 12 on.
        return PendingIntent.getActivity(
            this,
            if (target.isNotBlank()) target.hashCode() else 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * In the background a notification is posted (silent, the settings decide sound and
     * vibration); in the foreground only a mention alerts.
     */
    private fun notifyMessage(target: String, fromNick: String, text: String, mention: Boolean, settings: AppSettings) {
        // mention is true for a channel line that mentions me, false for a private message.
        if (appInForeground) {
            // In the foreground, private messages give no alert at all, and a mention only plays a
            // sound or vibrates without posting a notification.
            if (mention) {
                if (settings.notifyForegroundMentionSoundEnabled) playNotificationSound()
                if (settings.notifyForegroundMentionVibrationEnabled) vibratePhone()
            }
            return
        }
        // In the background, the mention settings apply to channel mentions and the private
        // message settings to private lines.
        val sound = if (mention) settings.notifyBackgroundMentionSoundEnabled else settings.notifyBackgroundPrivateMessageSoundEnabled
        val vibration = if (mention) settings.notifyBackgroundMentionVibrationEnabled else settings.notifyBackgroundPrivateMessageVibrationEnabled

        // Without permission no notification is posted, but the sound and vibration below still
        // follow the settings.
        if (canPostNotifications()) {
            // The counter is read and incremented under the map's lock, so two threads never take
            // the same id.
            val id = synchronized(notificationIdsByTarget) { notificationCounter++ }
            // The body has its shortcodes turned into emoji and is styled by MainActivity before
            // it is shown.
            val body = MainActivity.buildNotificationStyledText(EmojiShortcodeMap.convertShortcodeToEmojiForDisplay(text))
            // The notification is marked silent, so only playNotificationSound and vibratePhone
            // below make any alert.
            val notification = NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(if (mention) "$fromNick @ $target" else fromNick)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(openAppPendingIntent(target))
                .build()
            NotificationManagerCompat.from(this).notify(id, notification)
            // Ids are kept under the case-folded target so that clearTargetNotifications can find
            // them.
            notificationIdsByTarget.getOrPut(ircCaseFold(target)) { ConcurrentHashMap.newKeySet() }.add(id)
        }
        if (sound) playNotificationSound()
        if (vibration) vibratePhone()
    }

    private fun clearTargetNotifications(target: String) {
        // The whole set is removed, so each id is cancelled once and later notifications for the
        // target start a new set.
        val ids = notificationIdsByTarget.remove(ircCaseFold(target)) ?: return
        ids.forEach { NotificationManagerCompat.from(this).cancel(it) }
    }

    private fun canPostNotifications(): Boolean {
        // Before Android 13, posting notifications needs no runtime permission.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun playNotificationSound() {
        runCatching {
            // Plays the device's default notification sound; any failure is ignored.
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        }
    }

    private fun playDurtSound() {
        runCatching {
            // create returns null when the sound cannot be prepared. Each player releases itself
            // when playback ends.
            MediaPlayer.create(this, R.raw.durt)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    private fun vibratePhone() {
        // Any vibration failure is ignored, so a missing vibrator never breaks message handling.
        try {
            // From Android S on, the default vibrator is reached through VibratorManager.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Both paths give a single 500 ms pulse, at default strength where the API allows
                // it.
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(500)
            }
        } catch (_: Exception) {
        }
    }

    // ---- radio ----

    private fun startRadio() {
        // Only one player exists at a time.
        if (radioPlayer != null) return
        val player = ExoPlayer.Builder(this).build()
        // Stored before the listener is added, so a callback that calls stopRadio finds it.
        radioPlayer = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // A stream that ends stops and releases the player, so the next toggle builds a
                // new one.
                if (playbackState == Player.STATE_ENDED) {
                    stopRadio()
                } else {
                    VayBeIRCRuntimeStore.setRadioState(player.isPlaying, playbackState == Player.STATE_BUFFERING)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Buffering is reported only while the player is not playing.
                VayBeIRCRuntimeStore.setRadioState(isPlaying, !isPlaying && player.playbackState == Player.STATE_BUFFERING)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Any playback error stops the radio the same way as an ended stream.
                stopRadio()
            }
        })
        player.setMediaItem(MediaItem.fromUri(VayBeIRCAppConfig.radioStreamUrl))
        player.prepare()
        player.playWhenReady = true
        // Until the first callback arrives, the store shows buffering.
        VayBeIRCRuntimeStore.setRadioState(false, true)
    }

    private fun stopRadio() {
        val player = radioPlayer ?: return
        // Cleared first, so a second call, such as one from a listener during stop, returns at
        // once.
        radioPlayer = null
        // Errors in stop or release are ignored; the store is reset either way.
        runCatching {
            player.stop()
            player.release()
        }
        VayBeIRCRuntimeStore.setRadioState(false, false)
    }

    // ---- settings ----

    /**
     * The settings the service uses, read at use from the activity's preference file with its
     * keys and defaults (MainActivity.kt); the rest keep the AppSettings defaults.
     */
    private fun loadSettings(): AppSettings {
        // Read anew on each call, so settings changed by the activity apply without restarting the
        // service.
        val prefs = getSharedPreferences("vaybeirc_app_settings", MODE_PRIVATE)
        // Keys that are missing take these defaults, and a blank eventUserDisplayMode becomes
        // "nick_host".
        return AppSettings(
            autoPlayRadioOnConnect = prefs.getBoolean("autoPlayRadioOnConnect", false),
            autoRejoinOnKick = prefs.getBoolean("autoRejoinOnKick", true),
            autoJoinOnInvite = prefs.getBoolean("autoJoinOnInvite", false),
            partMessage = prefs.getString("partMessage", "VayBeIRC kullanıcısı ayrıldı.").orEmpty(),
            quitMessage = prefs.getString("quitMessage", "VayBeIRC kullanıcısı çıktı.").orEmpty(),
            loggingEnabled = prefs.getBoolean("loggingEnabled", false),
            autoClearLogsEnabled = prefs.getBoolean("autoClearLogsEnabled", false),
            autoClearLogsPeriod = prefs.getString("autoClearLogsPeriod", "weekly").orEmpty(),
            autoJoinChannelList = prefs.getString("autoJoinChannelList", "").orEmpty(),
            notifyNickList = prefs.getString("notifyNickList", "").orEmpty(),
            blockedNickList = prefs.getString("blockedNickList", "").orEmpty(),
            notifyForegroundMentionSoundEnabled = prefs.getBoolean("notifyForegroundMentionSoundEnabled", true),
            notifyForegroundMentionVibrationEnabled = prefs.getBoolean("notifyForegroundMentionVibrationEnabled", true),
            notifyForegroundDurtSoundEnabled = prefs.getBoolean("notifyForegroundDurtSoundEnabled", true),
            notifyForegroundDurtVibrationEnabled = prefs.getBoolean("notifyForegroundDurtVibrationEnabled", true),
            notifyBackgroundMentionSoundEnabled = prefs.getBoolean("notifyBackgroundMentionSoundEnabled", true),
            notifyBackgroundMentionVibrationEnabled = prefs.getBoolean("notifyBackgroundMentionVibrationEnabled", true),
            notifyBackgroundPrivateMessageSoundEnabled = prefs.getBoolean("notifyBackgroundPrivateMessageSoundEnabled", true),
            notifyBackgroundPrivateMessageVibrationEnabled = prefs.getBoolean("notifyBackgroundPrivateMessageVibrationEnabled", true),
            notifyBackgroundDurtSoundEnabled = prefs.getBoolean("notifyBackgroundDurtSoundEnabled", true),
            notifyBackgroundDurtVibrationEnabled = prefs.getBoolean("notifyBackgroundDurtVibrationEnabled", true),
            mentionBlockedNickList = prefs.getString("mentionBlockedNickList", "").orEmpty(),
            mentionBlockedChannelList = prefs.getString("mentionBlockedChannelList", "").orEmpty(),
            eventUserDisplayMode = prefs.getString("eventUserDisplayMode", "nick_host").orEmpty().ifBlank { "nick_host" },
            showJoinMessages = prefs.getBoolean("showJoinMessages", true),
            showPartMessages = prefs.getBoolean("showPartMessages", true),
            showQuitMessages = prefs.getBoolean("showQuitMessages", true),
            showNickChangeMessages = prefs.getBoolean("showNickChangeMessages", true),
            showModeChangeMessages = prefs.getBoolean("showModeChangeMessages", true),
            showKickMessages = prefs.getBoolean("showKickMessages", true),
            showTopicMessages = prefs.getBoolean("showTopicMessages", true),
            showUserNoticeMessages = prefs.getBoolean("showUserNoticeMessages", true),
            showServerNoticeMessages = prefs.getBoolean("showServerNoticeMessages", true)
        )
    }
}
