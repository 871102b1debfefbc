package com.seltenia.vaybeirc

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {

    // GERÇEK BAĞLANTIDAN GELEN DURUMLAR BURADAN GÖRÜNECEK
    private val debugState = mutableStateOf("Service bağlantısı bekleniyor")
    /**
     * A plain list that Compose does not observe. Appending a line never triggers recomposition;
     * only debugState does.
     */
    private val debugLines = mutableListOf<String>()

    private val activeTarget = mutableStateOf("#sohbet")

    private val recallNextMessageTickState = mutableStateOf(0)
    private val recallPreviousMessageTickState = mutableStateOf(0)

    internal val showLoginScreenState = mutableStateOf(false)

    private val loginFormState = mutableStateOf(
        IRCLoginForm(
            nick = "",
            password = "",
            autoJoinEnabled = false,
            server = "chat.example",
            port = 6667,
            useSSL = false
        )
    )

    private val loginErrorState = mutableStateOf("")
    private val showInitialNickRetryDialog = mutableStateOf(false)

    private val appSettingsState = mutableStateOf(AppSettings())

    /**
     * Returns "" when the error or its message is null or when no marker matches. The third marker
     * also matches any text containing the first two.
     */
    private fun foregroundServiceStartBlockedText(foregroundError: Throwable?): String {
        val message = foregroundError?.message ?: return ""
        return if (
            message.contains("BackgroundServiceStartNotAllowed", ignoreCase = true) ||
            message.contains("startForegroundService", ignoreCase = true) ||
            message.contains("ForegroundService", ignoreCase = true)
        ) {
            "Durum: DurtIRCService foreground bildirimi açılamadı. Android bu açılış için foreground servis izni vermedi.\nHata: $message\nDebug: Build > Rebuild Project + çalıştırmadan sonra Telefondaki eski DurtIRC uygulamasını kaldır."
        } else {
            ""
        }
    }

    /**
     * "BAL_BLOCK" is matched case-sensitively, unlike the other markers.
     */
    private fun androidSystemAlertText(alertError: Throwable?): String {
        val message = alertError?.message ?: return ""
        return if (
            message.contains("BAL_BLOCK") ||
            message.contains("Background activity launch blocked", ignoreCase = true) ||
            message.contains("START_ABORTED", ignoreCase = true) ||
            message.contains("android_system_alert", ignoreCase = true)
        ) {
            "Durum: DurtIRCService başladı ama Android foreground bildirim açılışını sistem uyarısı olarak engelledi.\nHata: $message\nDebug: IRC no longer starts from MainActivity init. Rebuild/run again, remove old DurtIRC, then reinstall."
        } else {
            ""
        }
    }

    private val colorBlinkTick = mutableStateOf(0)

    private val vayBeIRCViewModelState = mutableStateOf<VayBeIRCViewModel?>(null)

    internal var vayBeIRCService: VayBeIRCService? = null
    private var vayBeIRCServiceBound = false
    private var pendingFirstTopLineHydrationKey: String? = null

    private var radioPlayer: ExoPlayer? = null

    internal val radioPlayingState = mutableStateOf(false)
    internal val radioStateText = mutableStateOf("Radyo kapalı")

    /**
     * Each counter pairs with a cap and a spacing. Three stop retries at 250 ms add up to 750 ms
     * of delay, and two fallback retries at 650 ms add up to 1300 ms.
     */
    private var stationRadioStopRetryCount = 0
    private val stationRadioStopRetryMaxCount = 3
    private val stationRadioStopRetryDelayMs = 250L

    private var stationRadioFallbackRetryCount = 0
    private val stationRadioFallbackRetryMaxCount = 2
    private val stationRadioFallbackRetryDelayMs = 650L

    private var lastRequestedRadioUrl = ""

    /**
     * Each callback posts to the UI thread before touching state, so the handlers below run there
     * whatever thread IRCClient uses.
     */
    private val irc: IRCClient = IRCClient(
        onLine = { line ->
            runOnUiThread {
                if (progressivelyTrimmedDefaultTopicLineForPopupKey(line) != null ||
                    progressivelyTrimmedDefaultTopicLineForPopupKey(line.replace(Regex("(?i)(?:\u001B?\\[\\d{0,3}m)"), "")) != null
                ) {
                    Log.d("DurtChatTheme", "incomingTopicLine source=IRCClient raw=\"${line.replace("\n", "\\n").replace("\r", "\\r")}\"")
                    hydrateProgressiveDefaultTopicFileFromIncomingLine(line)
                }
                onServerLine(line)
            }
        },
        onSocketRead = { data ->
            runOnUiThread {
                onRawSocketRead(data)
            }
        },
        onStatus = { status ->
            runOnUiThread {
                val normalizedStatus = status.lowercase(Locale.forLanguageTag("tr"))
                when (normalizedStatus) {
                    "connected" -> {
                        onConnectionConnected()
                    }
                    "authenticating" -> {
                        appendDebugLine("Durum: kayıt/auth işlemleri bekleniyor")
                        setDebugState("Durum: kayıt/auth işlemleri bekleniyor")
                    }
                    "registered" -> {
                        onConnectionRegistered()
                    }
                    else -> {
                        // The failure test is a substring match, so "socket error" or "read
                        // timeout" call onConnectionFailed. The status is still logged, recorded
                        // and shown afterwards, and onConnectionStatus runs for every status that
                        // falls to this branch.
                        if (normalizedStatus.contains("err") || normalizedStatus.contains("fail") || normalizedStatus.contains("timeout")) {
                            onConnectionFailed(status)
                        }

                        appendDebugLine("Durum: $status")
                        onConnectionStatus(status)
                        recentStatusLines.add(status)
                        setDebugState("Durum: $status")
                    }
                }
            }
        },
        onError = { error ->
            runOnUiThread {
                // A blank nick means registration has not settled yet. The error goes only to the
                // startup nick retry path and never reaches the debug line or state.
                if (currentNick.value.trim().isBlank()) {
                    onStartupNickRetryError(error)
                    return@runOnUiThread
                }

                appendDebugLine("Hata: $error")
                setDebugState("Hata: $error")
            }
        },
        onStopped = {
            runOnUiThread {
                appendDebugLine("Durum: Kredi Yoksa, Müzik Yoksa Olmaz")
                setDebugState("Durum: Kredi Yoksa, Müzik Yoksa Olmaz")

                connectionName.value = ""
                connectionAlive.value = false
                operLoggedIn.value = false
                isAway.value = false
                pingText.value = "Ping: --"
                hideBanListManagementState()
                channelNicks.value = emptyMap()
                serviceNicks.value = emptyList()
                clearNickListRequestBuffers()
                // Protect-user progress is cleared only when no protected channel is held.
                // Otherwise the candidates, counters and inputs survive the stop.
                if (protectedChannelList.isEmpty()) {
                    protectUserChannelCandidates = emptyList()
                    protectUserChannelExpectedCount = 0
                    protectUserChannelResponseCount = 0
                    protectUserChannelRequestInFlight = false

                    protectUserNickListsExpectedCount = 0
                    protectUserNickListsResponseCount = 0

                    protectedNickNickInputValue = ""
                    protectedNickSelectedChannelsInput = emptyList()
                    protectedNickApplyTargetChannels = emptyList()
                    protectedNickApplyCycle = -1
                }
            }
        }
    )

    /**
     * runBlocking holds the calling thread until haptic returns and busyMs (28 ms by default) has
     * passed. On the UI thread that stalls drawing for the same time.
     */
    private fun fireNetworkHaptic(kind: HapticKind, busyMs: Int = 28) {
        runBlocking {
            haptic(kind)
            delay(busyMs.toLong())
        }
    }

    internal fun appendDebugLine(line: String) {
        debugLines.add(line)
    }

    internal fun setDebugState(value: String) {
        debugState.value = value
    }

    private fun appSettingsThemeModeOf(activity: MainActivity): String {
        return activity.appSettingsState.value.appearanceThemeMode
    }

    /**
     * Property initializers run top to bottom, so irc is already built here. `this` is handed over
     * while the activity is still being constructed, so these services must not read later fields
     * during their own construction.
     */
    private val connectionService = ConnectionService(this, irc, ::appendDebugLine, ::setDebugState)

    private val protectedNickService = ProtectedNickService(this, irc)

    private val colorChooserService = ColorChooserService(
        buildIrcLine = { target, message -> buildIrc(target, message) },
        send = { line -> send(line) }
    )


    private val recallController = RecallController(
        presetManager = presetManager,
        irc = irc,
        targets = targets,
        activeTarget = activeTarget,
        durtTypingKernel = durtTypingKernel,
        recentSentMessages = recentSentMessages,
        recentStatusLines = recentStatusLines,
        appendDebugLine = ::appendDebugLine,
        setDebugState = ::setDebugState,
        addHistoryLine = { target, line -> addHistoryLine(target, line) },
        publishVisibleStore = { publishVisibleStore() },
        securityPolicy = VayBeSecurityPolicy(),
        bumpRecallNextTick = { recallNextMessageTickState.value += 1 },
        bumpRecallPreviousTick = { recallPreviousMessageTickState.value += 1 },
        lastSentRecallText = ::lastSentRecallText,
        lastSentRecallTarget = ::lastSentRecallTarget
    )

    private val channelListController = ChannelListController(
        activity = this,
        irc = irc,
        send = { send(it) },
        appendDebugLine = { appendDebugLine(it) },
        setDebugState = { setDebugState(it) }
    )

    /**
     * All five phase-reset arguments are ignored. Every phase change clears the protected channel
     * list the same way.
     */
    private val connectionController = ConnectionController(
        loginForm = loginForm,
        currentNick = currentNick,
        lastIdentFingerprintSent = lastIdentFingerprintSent,
        onConnectionPhaseReset = { _, _, _, _, _ ->
            resetProtectedChannelListForNewConnectionPhase()
        },
        appendDebugLine = ::appendDebugLine,
        setDebugState = ::setDebugState,
        connect = { server, port, ssl -> irc.connect(server, port, ssl) }
    )

    @Composable
    private fun AppContent() {
        val storeState by VayBeIRCRuntimeStore.state.collectAsState()
        var currentScreen by remember { mutableStateOf(AppScreen.MAIN) }
        val appearanceThemeMode = appSettingsState.value.appearanceThemeMode

        // Whenever the login screen is requested, navigation is forced back to MAIN so the login
        // form is never hidden behind About or Settings.
        LaunchedEffect(currentScreen, showLoginScreenState.value) {
            if (showLoginScreenState.value && currentScreen != AppScreen.MAIN) {
                currentScreen = AppScreen.MAIN
            }
        }

        when (currentScreen) {
            AppScreen.ABOUT -> {
                AboutScreen(appearanceThemeMode, { currentScreen = AppScreen.MAIN })
            }
            AppScreen.SETTINGS -> {
                SettingsScreen(
                    loginFormState.value,
                    appSettingsState.value,
                    { updateLoginForm(it) },
                    { updateAppSettings(it) },
                    { saveCurrentSettings() },
                    { listLogFiles(it) },
                    { readLogLines(it) },
                    { readLogText(it) },
                    { clearAllLogFiles() },
                    { deleteLogFile(it) },
                    { file, title -> shareLogFile(file, title) },
                    { currentScreen = AppScreen.MAIN }
                )
            }
            AppScreen.MAIN -> {
                if (showLoginScreenState.value) {
                    IRCLoginScreen(
                        loginFormState.value,
                        loginErrorState.value,
                        storeState.radioPlaying,
                        storeState.radioLoading,
                        appearanceThemeMode,
                        { updateLoginForm(it) },
                        { connectFromLoginForm() },
                        { toggleRadio() },
                        { exitApplication() },
                        { currentScreen = AppScreen.SETTINGS },
                        { currentScreen = AppScreen.ABOUT }
                    )
                } else {
                    val appSettings = appSettingsState.value

                    // Runtime attention states mapped to the UI's own enum
                    val attentionStates = remember(storeState.attentionStates) {
                        storeState.attentionStates.mapValues { (_, value) ->
                            when (value) {
                                VayBeTargetAttentionState.NORMAL -> TargetAttentionState.NORMAL
                                VayBeTargetAttentionState.UNREAD -> TargetAttentionState.UNREAD
                                VayBeTargetAttentionState.HIGHLIGHT -> TargetAttentionState.HIGHLIGHT
                            }
                        }
                    }

                    // Keyed on both the per-target nick map and the active target, so switching
                    // targets or a nick change refreshes the list.
                    val nickItems = remember(storeState.channelNickItemsByTarget, storeState.activeTarget) {
                        VayBeIRCRuntimeStore.getNickItems(storeState.activeTarget)
                    }

                    // Only the color fields are keys, so other settings changes reuse the built
                    // color settings.
                    val nickColorSettings = remember(
                        appSettings.nickColorOwnerCode,
                        appSettings.nickColorAdminCode,
                        appSettings.nickColorOpCode,
                        appSettings.nickColorHalfOpCode,
                        appSettings.nickColorVoiceCode,
                        appSettings.nickColorNormalCode,
                        appSettings.ownNickColorMode,
                        appSettings.ownNickCustomColorCode
                    ) {
                        buildNickColorSettings(appSettings)
                    }

                    // Held in this branch's composition, so leaving MAIN for Settings or About
                    // drops the pending set.
                    val pendingTargets = remember { mutableStateMapOf<String, Boolean>() }

                    // A lost connection discards pending joins, since none of them can complete.
                    LaunchedEffect(storeState.connectionAlive) {
                        if (!storeState.connectionAlive) {
                            pendingTargets.clear()
                        }
                    }

                    DebugChatScreen(
                        storeState.debugState,
                        storeState.activeTarget,
                        storeState.targets,
                        storeState.messagesByTarget,
                        attentionStates,
                        nickItems,
                        storeState.currentNick,
                        storeState.pingText,
                        storeState.radioPlaying,
                        storeState.radioLoading,
                        storeState.connectionAlive,
                        pendingTargets.keys.toSet(),
                        storeState.operLoggedIn,
                        storeState.privateMessagesClosed,
                        recallNextMessageTickState.value,
                        recallPreviousMessageTickState.value,
                        storeState.durtVisualTick,
                        appearanceThemeMode,
                        appSettings.appearanceFontFamily,
                        appSettings.appearanceMessageFontSizeSp,
                        appSettings.appearanceTimestampFormat,
                        appSettings.appearanceShowTimestamps,
                        appSettings.appearanceOwnMessageColorCode,
                        appSettings.appearanceSendOwnMessageColorToIRC,
                        nickColorSettings,
                        storeState.banListLoading,
                        storeState.banListChannel,
                        storeState.banListEntries,
                        { sendChatMessage(it) },
                        { target, text -> sendMessageToTarget(target, text) },
                        { selectTarget(it) },
                        { closeTarget(it) },
                        { target, command -> sendTargetCommand(target, command) },
                        { requestWhois(it) },
                        { openPrivateQuery(it) },
                        { setAwayMessage(it) },
                        { changeNick(it) },
                        {
                            // The target is marked pending before the join is sent, so the UI can
                            // show it at once.
                            pendingTargets[it] = true
                            joinChannel(it)
                        },
                        {
                            // The pending mark is removed before the part, so a channel left
                            // mid-join does not stay pending.
                            pendingTargets.remove(it)
                            partChannel(it)
                        },
                        { requestBanList(it) },
                        { removeBan(it) },
                        { channel, nick, action, nickItem -> applyNickAction(channel, nick, action, nickItem) },
                        { setOwnMessageColor(it) },
                        { sendCtcpRequest(it) },
                        { toggleRadio() },
                        { reconnect() },
                        { disconnect() },
                        { hideBanList() },
                        { currentScreen = AppScreen.SETTINGS },
                        { currentScreen = AppScreen.ABOUT }
                    )
                }
            }
        }

        val colors = getAppThemeColors(appearanceThemeMode)
        // Drawn after the screen content, so the nick retry dialog sits above whichever screen is
        // showing.
        if (showInitialNickRetryDialog.value) {
            AlertDialog(
                onDismissRequest = { dismissInitialNickRetryDialog() },
                confirmButton = { InitialNickRetryConfirmButton(colors) },
                dismissButton = { InitialNickRetryDismissButton(colors) },
                title = { InitialNickRetryDialogTitle(colors) },
                text = { InitialNickRetryDialogText(colors) },
                containerColor = getDialogContainerColor(appearanceThemeMode)
            )
        }
    }
}
