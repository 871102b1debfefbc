package com.seltenia.vaybeirc

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.seltenia.irccore.IRCFormattedSegment
import com.seltenia.irccore.IRCFormattedText
import com.seltenia.irccore.IRCTextFormatter
import com.seltenia.irccore.IRCTextStyle
import com.seltenia.vaybeirc.ui.theme.VayBeIRCTheme
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * VayBeIRC ana ekran Activity sınıfıdır.
 */
class MainActivity : ComponentActivity() {
    /**
     * Name of the server window. It is compared with ircEquals, so any casing of "status" counts
     * as this window and cannot be opened as a private chat.
     */
    private val statusTarget = "Status"
    /**
     * Background scope for the resume refresh and the /dns lookup. SupervisorJob keeps one failing
     * child from cancelling the others, and Dispatchers.IO means its code runs off the main
     * thread.
     */
    private val ircScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Local copy of the connection phase text, set to CONNECTING or DISCONNECTED here and
     * overwritten from the store in syncConnectionStateFromRuntimeStore; the chat screen itself is
     * given storeState.debugState.
     */
    private val debugState = mutableStateOf("DISCONNECTED")
    private val activeTarget = mutableStateOf(statusTarget)
    /**
     * Local mirrors of the store's channel and private window lists. They are cleared and refilled
     * from VayBeIRCRuntimeStore, which stays the source of truth, and are used as a second place
     * to look up a target's existing spelling.
     */
    private val joinedTargets = mutableStateListOf<String>()
    private val privateTargets = mutableStateListOf<String>()

    /**
     * Window visit order, most recent last. setActiveTarget removes any ircEquals match before
     * adding, so each target appears once; findPreviousActiveTargetAfterClose walks it backwards
     * to choose where to go after a close.
     */
    private val targetHistory = mutableListOf<String>()

    /**
     * Starts at construction time, so getIdleSeconds counts from activity creation until the first
     * markServerMessageSent call.
     */
    private var lastServerMessageSentMillis = System.currentTimeMillis()
    /**
     * Staged resync job started in onResume; it is cancelled before a new one starts and in
     * onStop, so at most one runs.
     */
    private var resumeRefreshJob: Job? = null
    /**
     * Set true in onStart, onResume and onNewIntent and false in onStop;
     * shouldShowIRCPopupNotification reads it.
     */
    private var appInForeground = false
    /**
     * Once set by exitAppAfterConfirm, foreground service starts and status updates are skipped
     * and popups are suppressed; connectWithLoginForm sets it back to false.
     */
    private var appExiting = false
    /**
     * Cleared on every fresh connect and reconnect so a NickServ identify can be sent again for
     * the new session.
     */
    private var nickServIdentifySent = false
    private var nickServIdentifySentAtMillis = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    private val notificationChannelId = "vaybeirc_messages"
    /**
     * Id for the next message popup; showIRCNotification increments it after each post, so popups
     * stack instead of replacing one another.
     */
    private var notificationCounter = 1907
    /**
     * Kept as the opposite of appInForeground at every place that sets them; starts true until
     * onStart runs. showIRCNotification posts only while it is true.
     */
    private var appInBackground = true

    /**
     * Id of the service's ongoing notification, cancelled by onDestroy when the app is exiting.
     */
    private val persistentNotificationId = 1001
    private val persistentNotificationChannelId = "vaybeirc_connection"
    /**
     * Extra key carrying the window to open from a notification tap; handleNotificationOpenIntent
     * reads the same text as a literal, so the two must stay equal.
     */
    private val notificationOpenTargetExtra = "extra_notification_open_target"
    /**
     * Matched in onRequestPermissionsResult to recognise the notification permission answer.
     */
    private val notificationPermissionRequestCode = 2001

    /**
     * Last status text sent to the service; onResume sends it again when the store says the
     * connection is not alive.
     */
    private var lastPersistentStatusText = VayBeIRCAppConfig.notificationWaitingText

    private val pingTextState = mutableStateOf("Ölçülüyor...")
    /**
     * Bumped on the UI thread by triggerDurtVisualEffect; only a change of value matters, not the
     * number itself.
     */
    private val durtShakeTick = mutableStateOf(0)
    /**
     * Local connection flag, cleared on quit, disconnect, exit and nick retry cancel and copied
     * from the store on sync; the chat screen reads storeState.connectionAlive instead.
     */
    private val connectionAliveState = mutableStateOf(false)

    /**
     * Counters bumped by the volume keys in onKeyDown and passed into DebugChatScreen; each
     * increase is one step through earlier sent messages.
     */
    private val recallNextMessageTickState = mutableStateOf(0)
    private val recallPreviousMessageTickState = mutableStateOf(0)
    /**
     * Action of the radio button intent; onNewIntent checks the same text as a literal and
     * forwards it to the service.
     */
    private val radioToggleNotificationAction = "com.seltenia.vaybeirc.RADIO_TOGGLE"

    /**
     * True shows the login form on the MAIN screen, false shows the chat. onCreate,
     * connectWithLoginForm and cancelInitialNickRetryAndReturnToLogin set it.
     */
    internal val showLoginScreenState = mutableStateOf(true)
    private val loginFormState = mutableStateOf(IRCLoginForm())
    /**
     * Error text under the login form; cleared when the user edits nick or password and when a
     * connect passes the blank nick check.
     */
    private val loginErrorState = mutableStateOf<String?>(null)

    /**
     * Key in the "vaybeirc_runtime_prefs" file where the last active window is stored.
     */
    private val lastActiveTargetPreferenceKey = "vaybeirc_last_active_target"

    /**
     * State of the dialog shown when the server rejects the first nick: whether it is visible,
     * which nick was rejected and what the user has typed.
     */
    private val showInitialNickRetryDialog = mutableStateOf(false)
    private val initialNickRetryRejectedNick = mutableStateOf("")
    private val initialNickRetryInput = mutableStateOf("")

    /**
     * Current settings, loaded in onCreate and replaced whole by updateAppSettings and
     * resetToDefaults; many message helpers read it at call time.
     */
    private val appSettingsState = mutableStateOf(AppSettings())

    // Dispatches UI events broadcast by the IRC service to their handlers
    private val serviceIRCUIEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored; actions other than the three below fall through, and
            // onStart's filter lists the same three.
            if (intent == null) return
            when (intent.action) {
                "com.seltenia.vaybeirc.action.IRC_INITIAL_NICK_REJECTED" -> handleServiceInitialNickRejected(intent)
                "com.seltenia.vaybeirc.action.IRC_DURT_EFFECT" -> handleServiceIRCDurtEffect(intent)
                "com.seltenia.vaybeirc.action.IRC_DURT_SEND_RESULT" -> handleServiceIRCDurtSendResult(intent)
            }
        }
    }

    /**
     * Startup order matters: the channels must exist before anything is posted, and prefs must be
     * loaded before choosing between login and chat.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws edge to edge behind the system bars, so each screen has to handle insets
        // itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Transparent status bar with light icons off, so the bar shows over the app's own dark or
        // coloured header.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false

        // Reuses the store's active window if the process kept it; a blank value means Status.
        activeTarget.value = VayBeIRCRuntimeStore.state.value.activeTarget.ifBlank {
            statusTarget
        }

        // On Android O and later a notification can only be posted to a created channel, so both
        // channels are made before the service is started below.
        createNotificationChannel()
        createPersistentNotificationChannel()

        loginFormState.value = loadSavedLoginForm()
        appSettingsState.value = loadAppSettings()

        // Chat is shown only when a session was marked open and the store still holds windows or
        // messages. After a process restart the store is empty, so the login form appears even
        // though the flag is still true.
        showLoginScreenState.value =
            !(wasChatSessionOpened() && hasRestorableChatRuntime())

        requestNotificationPermissionIfNeeded()

        // Starts the service at once so its ongoing notification is up, with waiting text for the
        // login form and disconnected text for a restored chat.
        startVayBeForegroundService(
            if (showLoginScreenState.value) {
                VayBeIRCAppConfig.notificationWaitingText
            } else {
                VayBeIRCAppConfig.notificationDisconnectedText
            }
        )

        // A second start after 700 ms, skipped if the user is exiting or the store already reports
        // a live connection by then.
        mainHandler.postDelayed({
            if (!appExiting && !VayBeIRCRuntimeStore.state.value.connectionAlive) {
                startVayBeForegroundService(
                    if (showLoginScreenState.value) {
                        VayBeIRCAppConfig.notificationWaitingText
                    } else {
                        VayBeIRCAppConfig.notificationDisconnectedText
                    }
                )
            }
        }, 700)

        setContent {
            VayBeIRCTheme {
                AppContent()
            }
        }

        // The activity may have been launched by tapping a message notification; this opens that
        // window.
        handleNotificationOpenIntent(intent)
    }

    /**
     * Lines added by appendDebugLine; kept only in memory.
     */
    private val debugLines = mutableListOf<String>()

    /**
     * Turns a foreground start failure into a status message. Null error or a message with none of
     * the three markers gives an empty string; matching ignores case, so any text containing
     * "ForegroundService" is enough.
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
     * Same idea for a blocked background start: "BAL_BLOCK" must match case exactly, the other
     * three markers ignore case, and anything else gives an empty string.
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

    internal fun appendDebugLine(line: String) {
        debugLines.add(line)
    }

    internal fun setDebugState(value: String) {
        debugState.value = value
    }

    /**
     * Reads another instance's theme mode; passing the activity lets this be used where only the
     * instance is at hand.
     */
    private fun appSettingsThemeModeOf(activity: MainActivity): String {
        return activity.appSettingsState.value.appearanceThemeMode
    }

    @Composable
    private fun AppContent() {
        // Collects the store's StateFlow, so every new store state recomposes this tree.
        val storeState by VayBeIRCRuntimeStore.state.collectAsState()
        // A plain MutableState, so the companion's navigate functions can take it.
        val appScreen = remember { mutableStateOf(AppScreen.MAIN) }
        // Delegated view of the same state object that the navigate helpers change, so both write
        // one value.
        var currentScreen by appScreen
        val appearanceThemeMode = appSettingsState.value.appearanceThemeMode

        // When the login form is shown again, for example after a nick retry is cancelled while
        // settings are open, the user is brought back to MAIN so the form is visible.
        LaunchedEffect(showLoginScreenState.value) {
            if (showLoginScreenState.value && currentScreen != AppScreen.MAIN) {
                currentScreen = AppScreen.MAIN
            }
        }

        // Runs reloadLoginFormWhenMainScreen again each time the screen or the login flag changes.
        LaunchedEffect(currentScreen, showLoginScreenState.value) {
            reloadLoginFormWhenMainScreen(this@MainActivity, appScreen)
        }

        // Only one screen is drawn at a time; the nick retry dialog below is drawn over whichever
        // one is shown.
        when (currentScreen) {
            AppScreen.ABOUT -> {
                AboutScreen(appearanceThemeMode, { currentScreen = AppScreen.MAIN })
            }
            AppScreen.SETTINGS -> {
                // Arguments are positional, so their order must follow SettingsScreen's parameter
                // list exactly.
                SettingsScreen(
                    loginFormState.value,
                    appSettingsState.value,
                    { updateLoginForm(this@MainActivity, it) },
                    { updateAppSettings(this@MainActivity, it) },
                    {
                        // Saves both stores at once; updateLoginForm and updateAppSettings have
                        // already saved on each edit, so this writes the current values again.
                        saveLoginForm(loginFormState.value)
                        saveAppSettings(appSettingsState.value)
                    },
                    { listFilesInDirectory(this@MainActivity, it) },
                    { readLogFileContent(it).lines() },
                    { readLogFile(this@MainActivity, it) },
                    { clearInternalLogs(this@MainActivity) },
                    { deleteLog(this@MainActivity, it) },
                    { file, title -> shareLog(this@MainActivity, file, title) },
                    { navigateToMainFromSettings(appScreen) },
                    activity = this@MainActivity
                )
            }
            AppScreen.MAIN -> {
                // Login form when not in a chat session; its nick and password edits stay in
                // memory until a connect saves them.
                if (showLoginScreenState.value) {
                    IRCLoginScreen(
                        loginFormState.value,
                        loginErrorState.value,
                        storeState.radioPlaying,
                        storeState.radioLoading,
                        appearanceThemeMode,
                        { applyLoginNickAndPassword(this@MainActivity, it) },
                        { connectWithStoredLogin(this@MainActivity) },
                        { toggleRadio(this@MainActivity) },
                        { exitApp(this@MainActivity) },
                        { navigateToSettings(appScreen) },
                        { navigateToAbout(appScreen) }
                    )
                } else {
                    val appSettings = appSettingsState.value

                    // Runtime attention states mapped to the UI's own enum
                    val attentionStates = remember(storeState.attentionStates) {
                        // Translates the store's attention enum into the UI's enum one value at a
                        // time; a new store value would make this when fail to compile until it is
                        // mapped.
                        storeState.attentionStates.mapValues { (_, value) ->
                            when (value) {
                                VayBeTargetAttentionState.NORMAL -> TargetAttentionState.NORMAL
                                VayBeTargetAttentionState.UNREAD -> TargetAttentionState.UNREAD
                                VayBeTargetAttentionState.HIGHLIGHT -> TargetAttentionState.HIGHLIGHT
                            }
                        }
                    }

                    // Recomputed only when the per-channel nick map or the active window changes,
                    // not on every store emission.
                    val nickItems = remember(storeState.channelNickItemsByTarget, storeState.activeTarget) {
                        VayBeIRCRuntimeStore.getNickItems(storeState.activeTarget)
                    }

                    // Keyed on exactly the eight fields that buildNickColorSettings reads, so a
                    // change in any other setting does not rebuild it.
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

                    // Channels joined from the chat UI that are not yet confirmed; remembered
                    // across recompositions and passed down as a set.
                    val pendingTargets = remember { mutableStateMapOf<String, Boolean>() }

                    // A dropped connection clears all pending joins so nothing stays marked as
                    // waiting.
                    LaunchedEffect(storeState.connectionAlive) {
                        if (!storeState.connectionAlive) {
                            pendingTargets.clear()
                        }
                    }

                    // Positional arguments again: the order of values and callbacks must match
                    // DebugChatScreen's parameters.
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
                        { handleInput(this@MainActivity, storeState.activeTarget, it) },
                        { target, text -> handleInput(this@MainActivity, target, text) },
                        { setActiveTargetFromUi(this@MainActivity, it) },
                        { closeOrPart(this@MainActivity, it) },
                        { target, command -> handleInput(this@MainActivity, target, command) },
                        { requestWhois(this@MainActivity, it) },
                        { openPrivateChat(this@MainActivity, it) },
                        { sendRaw(this@MainActivity, "AWAY :$it") },
                        { sendRaw(this@MainActivity, "NICK $it") },
                        {
                            // Marks the channel pending, then joins through handleInput so /join
                            // adds the "#" when it is missing.
                            pendingTargets[it] = true
                            handleInput(this@MainActivity, storeState.activeTarget, "/join $it")
                        },
                        {
                            // Removes the pending mark first so the UI stops showing the channel
                            // as waiting.
                            pendingTargets.remove(it)
                            closeOrPart(this@MainActivity, it)
                        },
                        { sendBanListRequest(this@MainActivity, it) },
                        { removeBanEntry(this@MainActivity, it.channel, it.mask) },
                        { channel, nick, action, nickItem -> sendExtraAction(this@MainActivity, nick, channel, action, nickItem) },
                        { updateAppSettings(this@MainActivity, appSettingsState.value.copy(appearanceOwnMessageColorCode = it)) },
                        { handleInput(this@MainActivity, storeState.activeTarget, "/ctcp $it") },
                        { toggleRadioFromChat(this@MainActivity) },
                        { reconnectFromExistingWindows(this@MainActivity) },
                        { disconnect(this@MainActivity) },
                        { VayBeIRCRuntimeStore.hideBanList() },
                        { navigateToSettingsFromChat(appScreen) },
                        { navigateToAboutFromChat(appScreen) },
                        activity = this@MainActivity
                    )
                }
            }
        }

        // Theme colours are looked up each composition so the dialog follows a theme change at
        // once.
        val colors = getAppThemeColors(appearanceThemeMode)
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

    /**
     * Dismissing the dialog, for example by tapping outside it, takes the same path as the cancel
     * button and disconnects.
     */
    private fun dismissInitialNickRetryDialog() {
        cancelNickRetry(this)
    }

    @Composable
    private fun InitialNickRetryConfirmButton(colors: AppThemeColors) {
        // A blank entry makes retryInitialConnectWithNewNick return early, so the dialog stays
        // open.
        TextButton(onClick = { retryInitialConnectWithNewNick(initialNickRetryInput.value) }) {
            Text("Bağlan", color = colors.primary)
        }
    }

    @Composable
    private fun InitialNickRetryDismissButton(colors: AppThemeColors) {
        TextButton(onClick = { cancelNickRetry(this) }) {
            Text("İptal", color = colors.secondaryText)
        }
    }

    @Composable
    private fun InitialNickRetryDialogTitle(colors: AppThemeColors) {
        newNickPrompt(colors)
    }

    // Shows the rejected nick above the field for the new one.
    @Composable
    private fun InitialNickRetryDialogText(colors: AppThemeColors) {
        Column {
            Text(
                text = "${initialNickRetryRejectedNick.value} nicki alınamadı.",
                color = colors.secondaryText
            )
            // Single-line field bound to initialNickRetryInput; the confirm button reads the same
            // state.
            TextField(
                value = initialNickRetryInput.value,
                onValueChange = { initialNickRetryInput.value = it },
                singleLine = true
            )
        }
    }

    // Callbacks that the screens use to update login and settings state,
    // manage logs, and send IRC commands.
    companion object {
// IRC-styled notification text; the service builds its message notifications with it.
internal fun buildNotificationStyledText(rawText: String): CharSequence {
// The formatter splits the raw text into segments, each with its own style; spans are then set
// over each segment's range in the builder.
val styledText = IRCTextFormatter.parse(rawText)
val builder = SpannableStringBuilder()
styledText.segments.forEach { segment ->
val start = builder.length
builder.append(segment.text)
val end = builder.length
val foregroundColor: Int?
val backgroundColor: Int?
if (segment.style.reverse) {
// mIRC ters renk mantığı: renkler yer değiştirir.
foregroundColor = segment.style.backgroundColor ?: android.graphics.Color.WHITE
backgroundColor = segment.style.foregroundColor ?: android.graphics.Color.BLACK
} else {
foregroundColor = segment.style.foregroundColor
backgroundColor = segment.style.backgroundColor
}
// A null colour adds no span, so the notification's default text colour shows.
foregroundColor?.let { color ->
builder.setSpan(
ForegroundColorSpan(color),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
backgroundColor?.let { color ->
builder.setSpan(
BackgroundColorSpan(color),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
// StyleSpan takes one typeface style, so bold with italic must become BOLD_ITALIC instead of two
// spans.
if (segment.style.bold && segment.style.italic) {
builder.setSpan(
StyleSpan(Typeface.BOLD_ITALIC),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
} else if (segment.style.bold) {
builder.setSpan(
StyleSpan(Typeface.BOLD),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
} else if (segment.style.italic) {
builder.setSpan(
StyleSpan(Typeface.ITALIC),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
if (segment.style.underline) {
builder.setSpan(
UnderlineSpan(),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
}
// The builder is returned as a Spannable so the spans reach the notification.
return builder
}
        fun currentScreen(state: MutableState<AppScreen>): AppScreen {
            return state.value
        }

        fun setAppScreen(state: MutableState<AppScreen>, screen: AppScreen) {
            state.value = screen
        }

        fun navigateToMainFromSettings(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.MAIN)
        }

        /**
         * Sanitizing happens on each edit, so clearing the nick field stores DEFAULT_NICK straight
         * away; for example "  " becomes "VayBeUser".
         */
        fun updateLoginForm(activity: MainActivity, newForm: IRCLoginForm) {
            val normalized = activity.sanitizeLoginForm(newForm)
            activity.loginFormState.value = normalized
            activity.saveLoginForm(normalized)
        }

        /**
         * Keeps memory and prefs in step by writing both on every change.
         */
        internal fun updateAppSettings(activity: MainActivity, newSettings: AppSettings) {
            activity.appSettingsState.value = newSettings
            activity.saveAppSettings(newSettings)
        }

        /**
         * Puts login and settings back to defaults in memory and in both prefs files; the login
         * form goes through sanitizeLoginForm.
         */
        fun resetToDefaults(activity: MainActivity) {
            val defaultForm = activity.buildDefaultLoginForm()
            val defaultSettings = AppSettings()
            activity.loginFormState.value = defaultForm
            activity.appSettingsState.value = defaultSettings
            activity.saveLoginForm(defaultForm)
            activity.saveAppSettings(defaultSettings)
        }

        internal fun listTargetsForCategory(activity: MainActivity, category: LogCategory): List<LogTargetItem> {
            return activity.listLogTargets(category)
        }

        internal fun listFilesInDirectory(activity: MainActivity, targetDir: File): List<LogFileItem> {
            return activity.listLogFiles(targetDir)
        }

        fun readLogFile(activity: MainActivity, file: File): String {
            return activity.readLogFileContent(file)
        }

        fun clearInternalLogs(activity: MainActivity): Boolean {
            return activity.clearAllInternalLogs()
        }

        fun deleteLog(activity: MainActivity, file: File): Boolean {
            return activity.deleteLogFile(file)
        }

        fun shareLog(activity: MainActivity, file: File, exportFileName: String) {
            activity.shareLogFile(file, exportFileName)
        }

        fun navigateToMainFromLogs(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.MAIN)
        }

        /**
         * Copies only nick and password into the stored form; nothing is written to prefs until a
         * connect saves the whole form.
         */
        fun applyLoginNickAndPassword(activity: MainActivity, form: IRCLoginForm) {
            val current = activity.loginFormState.value
            val updated = current.copy(
                nick = form.nick,
                password = form.password
            )
            activity.loginFormState.value = updated
            activity.loginErrorState.value = null
        }

        /**
         * The login button always makes a fresh connection that clears the old windows.
         */
        fun connectWithStoredLogin(activity: MainActivity) {
            activity.connectWithLoginForm(
                activity.loginFormState.value,
                resetRuntime = true,
                reconnectFromExistingWindows = false
            )
        }

        fun toggleRadio(activity: MainActivity) {
            activity.toggleRadioPlayback()
        }

        fun exitApp(activity: MainActivity) {
            activity.exitAppAfterConfirm()
        }

        fun navigateToAbout(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.ABOUT)
        }

        fun navigateToSettings(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.SETTINGS)
        }

        /**
         * The store is told first so the +b replies are gathered into the list, then the request
         * goes out; blank channels are ignored.
         */
        fun sendBanListRequest(activity: MainActivity, channel: String) {
            val normalizedChannel = channel.trim()
            if (normalizedChannel.isBlank()) return
            VayBeIRCRuntimeStore.startBanListRequest(normalizedChannel)
            activity.sendRawToVayBeIRCService("MODE $normalizedChannel +b", trackNamesInStatus = false)
        }

        /**
         * The entry is removed from the local list right after the unban is sent, without waiting
         * for the server to confirm.
         */
        fun removeBanEntry(activity: MainActivity, channel: String, mask: String) {
            val normalizedChannel = channel.trim()
            val normalizedMask = mask.trim()
            if (normalizedChannel.isBlank() || normalizedMask.isBlank()) return
            activity.sendRawToVayBeIRCService("MODE $normalizedChannel -b $normalizedMask", trackNamesInStatus = false)
            VayBeIRCRuntimeStore.removeBanListEntry(normalizedChannel, normalizedMask)
        }

        fun setActiveTargetFromUi(activity: MainActivity, target: String) {
            activity.setActiveTarget(target)
        }

        fun closeOrPart(activity: MainActivity, target: String) {
            activity.closeOrPartTarget(target)
        }

        fun handleInput(activity: MainActivity, target: String, input: String) {
            activity.handleUserInput(target, input)
        }

        /**
         * Uses the spelling of an already open private window if there is one, so a second window
         * with other casing is not added.
         */
        fun openPrivateChat(activity: MainActivity, nick: String) {
            val canonical = activity.canonicalPrivateTarget(nick)
            activity.openPrivateTarget(canonical)
            activity.setActiveTarget(canonical)
        }

        fun sendDurt(activity: MainActivity, nick: String) {
            activity.sendDurtToVayBeIRCService(nick)
        }

        fun requestWhois(activity: MainActivity, nick: String) {
            activity.sendRawToVayBeIRCService("WHOIS $nick", trackNamesInStatus = true)
        }

        fun requestNickInfo(activity: MainActivity, nick: String) {
            activity.sendRawToVayBeIRCService("PRIVMSG NickServ :INFO $nick", trackNamesInStatus = true)
        }

        /**
         * Keys are lowercased with Locale.ROOT while the trimmed spelling is kept as the value; "
         * Joe " gives key "joe" and value "Joe". Plain lowercase is used, not ircCaseFold, so
         * "[x]" and "{x}" are separate keys.
         */
        fun blockNick(
            blockedState: SnapshotStateMap<String, String>,
            activity: MainActivity,
            nick: String
        ) {
            val normalized = nick.trim()
            if (normalized.isBlank()) return
            val key = normalized.lowercase(Locale.ROOT)
            blockedState[key] = normalized
            activity.sendTempBlockNickToVayBeIRCService(normalized)
        }

        /**
         * Uses the same key rule as blockNick, so any casing of the nick removes the entry.
         */
        fun unblockNick(
            blockedState: SnapshotStateMap<String, String>,
            activity: MainActivity,
            nick: String
        ) {
            val normalized = nick.trim()
            if (normalized.isBlank()) return
            val key = normalized.lowercase(Locale.ROOT)
            blockedState.remove(key)
            activity.sendTempUnblockNickToVayBeIRCService(normalized)
        }

        fun sendKill(activity: MainActivity, nick: String) {
            activity.sendKillForNick(nick)
        }

        fun sendZline(activity: MainActivity, nick: String) {
            activity.sendZlineForNick(nick)
        }

        /**
         * Parameters take nick before channel while sendExtraActionForNick takes channel first;
         * the call below reorders them.
         */
        fun sendExtraAction(
            activity: MainActivity,
            nick: String,
            channel: String,
            action: String,
            item: VayBeIRCNickItem
        ) {
            activity.sendExtraActionForNick(channel, nick, action, item)
        }

        fun closePrivateChat(activity: MainActivity, target: String) {
            activity.closePrivateTarget(target)
        }

        /**
         * Raw lines from the UI do not ask the service to show NAMES replies in the status window.
         */
        fun sendRaw(activity: MainActivity, rawLine: String) {
            activity.sendRawToVayBeIRCService(rawLine, trackNamesInStatus = false)
        }

        fun toggleRadioFromChat(activity: MainActivity) {
            activity.toggleRadioPlayback()
        }

        /**
         * Reconnects without clearing windows so the open channels and private chats stay in
         * place.
         */
        fun reconnectFromExistingWindows(activity: MainActivity) {
            activity.connectWithLoginForm(
                activity.loginFormState.value,
                resetRuntime = false,
                reconnectFromExistingWindows = true
            )
        }

        fun disconnect(activity: MainActivity) {
            activity.disconnectFromServer()
        }

        fun exitAppFromChat(activity: MainActivity) {
            activity.exitAppAfterConfirm()
        }

        fun navigateToAboutFromChat(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.ABOUT)
        }

        fun navigateToSettingsFromChat(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.SETTINGS)
        }

        fun cancelNickRetry(activity: MainActivity) {
            activity.cancelInitialNickRetryAndReturnToLogin()
        }

        @Composable
        internal fun newNickPrompt(colors: AppThemeColors) {
            Text(
                text = "Yeni Bir Nick Giriniz",
                color = colors.primaryText
            )
        }

        /**
         * Fallbacks that sanitizeLoginForm uses when an identity field is blank.
         */
        private const val DEFAULT_NICK = "VayBeUser"
        private const val DEFAULT_ALT_NICK = "VayBeUser2"
        private const val DEFAULT_USERNAME = "VayBeIRC"
        private const val DEFAULT_REALNAME = "VayBeIRC Android Test App"

        /**
         * Login data lives in its own prefs file, apart from the app settings file below.
         */
        private const val PREFS_NAME = "vaybeirc_login_settings"
        private const val KEY_NICK = "nick"
        private const val KEY_PASSWORD = "password"
        private const val KEY_ALTERNATIVE_NICK = "alternativeNick"
        private const val KEY_USERNAME = "username"
        private const val KEY_REAL_NAME = "realName"

        private const val KEY_OPER_NICK = "operNick"
        private const val KEY_OPER_PASSWORD = "operPassword"
        private const val KEY_AUTO_OPER_ENABLED = "autoOperEnabled"
        /**
         * File for every app setting and for the /dns server list.
         */
        private const val APP_SETTINGS_PREFS_NAME = "vaybeirc_app_settings"
        private const val KEY_AUTO_PLAY_RADIO_ON_CONNECT = "autoPlayRadioOnConnect"
        private const val KEY_AUTO_REJOIN_ON_KICK = "autoRejoinOnKick"

        private const val DEFAULT_AUTO_REJOIN_ON_KICK = true
        private const val KEY_AUTO_JOIN_ON_INVITE = "autoJoinOnInvite"
        private const val DEFAULT_AUTO_JOIN_ON_INVITE = false
        private const val KEY_PART_MESSAGE = "partMessage"
        private const val KEY_QUIT_MESSAGE = "quitMessage"
        private const val KEY_LOGGING_ENABLED = "loggingEnabled"
        private const val KEY_LOG_FOLDER_PATH = "logFolderPath"
        private const val KEY_AUTO_CLEAR_LOGS_ENABLED = "autoClearLogsEnabled"
        private const val KEY_AUTO_CLEAR_LOGS_PERIOD = "autoClearLogsPeriod"
        private const val KEY_APPEARANCE_THEME_MODE = "appearanceThemeMode"
        private const val KEY_APPEARANCE_FONT_FAMILY = "appearanceFontFamily"
        private const val KEY_APPEARANCE_MESSAGE_FONT_SIZE_SP = "appearanceMessageFontSizeSp"
        private const val KEY_APPEARANCE_OWN_MESSAGE_COLOR_CODE = "appearanceOwnMessageColorCode"
        private const val KEY_APPEARANCE_SEND_OWN_MESSAGE_COLOR_TO_IRC = "appearanceSendOwnMessageColorToIRC"
        private const val KEY_APPEARANCE_CAPITALIZE_SENTENCES = "appearanceCapitalizeSentences"
        private const val KEY_APPEARANCE_TIMESTAMP_FORMAT = "appearanceTimestampFormat"
        private const val KEY_APPEARANCE_SHOW_TIMESTAMPS = "appearanceShowTimestamps"
        private const val KEY_NICK_COLOR_OWNER_CODE = "nickColorOwnerCode"
        private const val KEY_NICK_COLOR_ADMIN_CODE = "nickColorAdminCode"
        private const val KEY_NICK_COLOR_OP_CODE = "nickColorOpCode"
        private const val KEY_NICK_COLOR_HALFOP_CODE = "nickColorHalfOpCode"
        private const val KEY_NICK_COLOR_VOICE_CODE = "nickColorVoiceCode"
        private const val KEY_NICK_COLOR_NORMAL_CODE = "nickColorNormalCode"
        private const val KEY_OWN_NICK_COLOR_MODE = "ownNickColorMode"
        private const val KEY_OWN_NICK_CUSTOM_COLOR_CODE = "ownNickCustomColorCode"
        private const val KEY_AUTO_JOIN_CHANNEL_LIST = "autoJoinChannelList"
        private const val KEY_NOTIFY_NICK_LIST = "notifyNickList"
        private const val KEY_BLOCKED_NICK_LIST = "blockedNickList"
        private const val KEY_NOTIFY_FOREGROUND_MENTION_SOUND_ENABLED = "notifyForegroundMentionSoundEnabled"
        private const val KEY_NOTIFY_FOREGROUND_MENTION_VIBRATION_ENABLED =
            "notifyForegroundMentionVibrationEnabled"
        private const val KEY_NOTIFY_FOREGROUND_DURT_SOUND_ENABLED = "notifyForegroundDurtSoundEnabled"
        private const val KEY_NOTIFY_FOREGROUND_DURT_VIBRATION_ENABLED = "notifyForegroundDurtVibrationEnabled"
        private const val KEY_NOTIFY_BACKGROUND_MENTION_SOUND_ENABLED = "notifyBackgroundMentionSoundEnabled"
        private const val KEY_NOTIFY_BACKGROUND_MENTION_VIBRATION_ENABLED =
            "notifyBackgroundMentionVibrationEnabled"
        private const val KEY_NOTIFY_BACKGROUND_PRIVATE_MESSAGE_SOUND_ENABLED =
            "notifyBackgroundPrivateMessageSoundEnabled"
        private const val KEY_NOTIFY_BACKGROUND_PRIVATE_MESSAGE_VIBRATION_ENABLED =
            "notifyBackgroundPrivateMessageVibrationEnabled"
        private const val KEY_NOTIFY_BACKGROUND_DURT_SOUND_ENABLED = "notifyBackgroundDurtSoundEnabled"
        private const val KEY_NOTIFY_BACKGROUND_DURT_VIBRATION_ENABLED = "notifyBackgroundDurtVibrationEnabled"
        private const val KEY_MENTION_BLOCKED_NICK_LIST = "mentionBlockedNickList"
        private const val KEY_MENTION_BLOCKED_CHANNEL_LIST = "mentionBlockedChannelList"
        private const val KEY_EVENT_USER_DISPLAY_MODE = "eventUserDisplayMode"
        private const val KEY_SHOW_JOIN_MESSAGES = "showJoinMessages"
        private const val KEY_SHOW_PART_MESSAGES = "showPartMessages"
        private const val KEY_SHOW_QUIT_MESSAGES = "showQuitMessages"
        private const val KEY_SHOW_NICK_CHANGE_MESSAGES = "showNickChangeMessages"
        private const val KEY_SHOW_MODE_CHANGE_MESSAGES = "showModeChangeMessages"
        private const val KEY_SHOW_KICK_MESSAGES = "showKickMessages"
        private const val KEY_SHOW_TOPIC_MESSAGES = "showTopicMessages"
        private const val KEY_SHOW_USER_NOTICE_MESSAGES = "showUserNoticeMessages"
        private const val KEY_SHOW_SERVER_NOTICE_MESSAGES = "showServerNoticeMessages"
        /**
         * Default for eventUserDisplayMode; loadAppSettings uses it when the stored value is
         * missing or blank.
         */
        private const val EVENT_USER_DISPLAY_MODE_NICK_HOST = "nick_host"
        /**
         * Used when the configured part or quit message is blank after trimming.
         */
        private const val DEFAULT_PART_MESSAGE = "VayBeIRC kullanıcısı ayrıldı."
        private const val DEFAULT_QUIT_MESSAGE = "VayBeIRC kullanıcısı çıktı."
        /**
         * Comma-separated DNS servers for /dns, asked in order.
         */
        private const val KEY_DNS_SERVER_LIST = "dnsServerList"
        /**
         * Two servers, asked in the order written, used when the setting is missing.
         */
        private const val DEFAULT_DNS_SERVER_LIST = "1.1.1.1,8.8.8.8"
    }

    /**
     * Remembers the text even when the service is already running, so onResume can send it again;
     * startForegroundService requires the service to go foreground soon after.
     */
    private fun startVayBeForegroundService(statusText: String = VayBeIRCAppConfig.notificationWaitingText) {
        if (appExiting) return

        lastPersistentStatusText = statusText

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.START"
            putExtra("extra_status_text", statusText)
            putExtra("extra_nick", getCurrentIRCNickSafe())
        }
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * Sends UPDATE_STATUS with a plain startService and the current nick; skipped while exiting.
     */
    private fun updateVayBeForegroundService(statusText: String) {
        if (appExiting) return

        lastPersistentStatusText = statusText

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.UPDATE_STATUS"
            putExtra("extra_status_text", statusText)
            putExtra("extra_nick", getCurrentIRCNickSafe())
        }

        startService(intent)
    }

    /**
     * Not gated by appExiting, because exitAppAfterConfirm sets that flag before calling this.
     */
    private fun stopVayBeForegroundService() {
        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.EXIT_APP"
        }
        startService(intent)
    }

    // Trims the text fields and falls back to defaults where the identity fields are blank.
    private fun sanitizeLoginForm(form: IRCLoginForm): IRCLoginForm {
        // Passwords are kept as typed, spaces included, and copy keeps autoOperEnabled; for
        // example nick " " with username "bob " gives "VayBeUser" and "bob".
        return form.copy(
            nick = form.nick.trim().ifBlank { DEFAULT_NICK },
            password = form.password,
            alternativeNick = form.alternativeNick.trim().ifBlank { DEFAULT_ALT_NICK },
            username = form.username.trim().ifBlank { DEFAULT_USERNAME },
            realName = form.realName.trim().ifBlank { DEFAULT_REALNAME },
            operNick = form.operNick.trim(),
            operPassword = form.operPassword
        )
    }

    private fun buildDefaultLoginForm(): IRCLoginForm {
        // The values are already clean; passing them through sanitizeLoginForm keeps the default
        // form built the same way as any other.
        return sanitizeLoginForm(
            IRCLoginForm(
                nick = DEFAULT_NICK,
                password = "",
                alternativeNick = DEFAULT_ALT_NICK,
                username = DEFAULT_USERNAME,
                realName = DEFAULT_REALNAME,
                operNick = "",
                operPassword = "",
                autoOperEnabled = false
            )
        )
    }

    private fun loadSavedLoginForm(): IRCLoginForm {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Missing keys fall back to the defaults; orEmpty turns a null result into "" so the form
        // never holds null.
        return IRCLoginForm(
            nick = prefs.getString(KEY_NICK, DEFAULT_NICK).orEmpty(),
            password = prefs.getString(KEY_PASSWORD, "").orEmpty(),
            alternativeNick = prefs.getString(KEY_ALTERNATIVE_NICK, DEFAULT_ALT_NICK).orEmpty(),
            username = prefs.getString(KEY_USERNAME, DEFAULT_USERNAME).orEmpty(),
            realName = prefs.getString(KEY_REAL_NAME, DEFAULT_REALNAME).orEmpty(),
            operNick = prefs.getString(KEY_OPER_NICK, "").orEmpty(),
            operPassword = prefs.getString(KEY_OPER_PASSWORD, "").orEmpty(),
            autoOperEnabled = prefs.getBoolean(KEY_AUTO_OPER_ENABLED, false)
        )
    }

    private fun saveLoginForm(form: IRCLoginForm) {
        // Nick, alternative nick, username and real name are trimmed on save, passwords are not;
        // apply() writes in the background.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_NICK, form.nick.trim())
            .putString(KEY_PASSWORD, form.password)
            .putString(KEY_ALTERNATIVE_NICK, form.alternativeNick.trim())
            .putString(KEY_USERNAME, form.username.trim())
            .putString(KEY_REAL_NAME, form.realName.trim())
            .putString(KEY_OPER_NICK, form.operNick)
            .putString(KEY_OPER_PASSWORD, form.operPassword)
            .putBoolean(KEY_AUTO_OPER_ENABLED, form.autoOperEnabled)
            .apply()
    }

    fun reloadLoginFormFromSavedUserInfo() {
        // Sanitizes what was loaded so blank stored values come back as the defaults.
        loginFormState.value = sanitizeLoginForm(loadSavedLoginForm())
    }

    private fun loadAppSettings(): AppSettings {
        val prefs = getSharedPreferences(APP_SETTINGS_PREFS_NAME, MODE_PRIVATE)
        // Each field has a default for a fresh install; eventUserDisplayMode also falls back when
        // a blank value was stored.
        return AppSettings(
            autoPlayRadioOnConnect = prefs.getBoolean(KEY_AUTO_PLAY_RADIO_ON_CONNECT, false),
            autoRejoinOnKick = prefs.getBoolean(KEY_AUTO_REJOIN_ON_KICK, DEFAULT_AUTO_REJOIN_ON_KICK),
            autoJoinOnInvite = prefs.getBoolean(KEY_AUTO_JOIN_ON_INVITE, DEFAULT_AUTO_JOIN_ON_INVITE),
            partMessage = prefs.getString(KEY_PART_MESSAGE, DEFAULT_PART_MESSAGE).orEmpty(),
            quitMessage = prefs.getString(KEY_QUIT_MESSAGE, DEFAULT_QUIT_MESSAGE).orEmpty(),
            loggingEnabled = prefs.getBoolean(KEY_LOGGING_ENABLED, false),
            logFolderPath = prefs.getString(KEY_LOG_FOLDER_PATH, "").orEmpty(),
            autoClearLogsEnabled = prefs.getBoolean(KEY_AUTO_CLEAR_LOGS_ENABLED, false),
            autoClearLogsPeriod = prefs.getString(KEY_AUTO_CLEAR_LOGS_PERIOD, "weekly").orEmpty(),
            appearanceThemeMode = prefs.getString(KEY_APPEARANCE_THEME_MODE, "light").orEmpty(),
            appearanceFontFamily = prefs.getString(KEY_APPEARANCE_FONT_FAMILY, "sans_serif").orEmpty(),
            appearanceMessageFontSizeSp = prefs.getInt(KEY_APPEARANCE_MESSAGE_FONT_SIZE_SP, 13),
            appearanceOwnMessageColorCode = prefs.getInt(KEY_APPEARANCE_OWN_MESSAGE_COLOR_CODE, 1),
            appearanceSendOwnMessageColorToIRC = prefs.getBoolean(KEY_APPEARANCE_SEND_OWN_MESSAGE_COLOR_TO_IRC, false),
            appearanceCapitalizeSentences = prefs.getBoolean(KEY_APPEARANCE_CAPITALIZE_SENTENCES, false),
            appearanceTimestampFormat = prefs.getString(KEY_APPEARANCE_TIMESTAMP_FORMAT, "HH:mm:ss").orEmpty(),
            appearanceShowTimestamps = prefs.getBoolean(KEY_APPEARANCE_SHOW_TIMESTAMPS, true),
            nickColorOwnerCode = prefs.getInt(KEY_NICK_COLOR_OWNER_CODE, 4),
            nickColorAdminCode = prefs.getInt(KEY_NICK_COLOR_ADMIN_CODE, 5),
            nickColorOpCode = prefs.getInt(KEY_NICK_COLOR_OP_CODE, 3),
            nickColorHalfOpCode = prefs.getInt(KEY_NICK_COLOR_HALFOP_CODE, 10),
            nickColorVoiceCode = prefs.getInt(KEY_NICK_COLOR_VOICE_CODE, 7),
            nickColorNormalCode = prefs.getInt(KEY_NICK_COLOR_NORMAL_CODE, 1),
            ownNickColorMode = prefs.getString(KEY_OWN_NICK_COLOR_MODE, "prefix").orEmpty(),
            ownNickCustomColorCode = prefs.getInt(KEY_OWN_NICK_CUSTOM_COLOR_CODE, 12),
            autoJoinChannelList = prefs.getString(KEY_AUTO_JOIN_CHANNEL_LIST, "").orEmpty(),
            notifyNickList = prefs.getString(KEY_NOTIFY_NICK_LIST, "").orEmpty(),
            blockedNickList = prefs.getString(KEY_BLOCKED_NICK_LIST, "").orEmpty(),
            notifyForegroundMentionSoundEnabled =
                prefs.getBoolean(KEY_NOTIFY_FOREGROUND_MENTION_SOUND_ENABLED, true),
            notifyForegroundMentionVibrationEnabled =
                prefs.getBoolean(KEY_NOTIFY_FOREGROUND_MENTION_VIBRATION_ENABLED, true),
            notifyForegroundDurtSoundEnabled =
                prefs.getBoolean(KEY_NOTIFY_FOREGROUND_DURT_SOUND_ENABLED, true),
            notifyForegroundDurtVibrationEnabled =
                prefs.getBoolean(KEY_NOTIFY_FOREGROUND_DURT_VIBRATION_ENABLED, true),
            notifyBackgroundMentionSoundEnabled =
                prefs.getBoolean(KEY_NOTIFY_BACKGROUND_MENTION_SOUND_ENABLED, true),
            notifyBackgroundMentionVibrationEnabled =
                prefs.getBoolean(KEY_NOTIFY_BACKGROUND_MENTION_VIBRATION_ENABLED, true),
            notifyBackgroundPrivateMessageSoundEnabled =
                prefs.getBoolean(KEY_NOTIFY_BACKGROUND_PRIVATE_MESSAGE_SOUND_ENABLED, true),
            notifyBackgroundPrivateMessageVibrationEnabled =
                prefs.getBoolean(KEY_NOTIFY_BACKGROUND_PRIVATE_MESSAGE_VIBRATION_ENABLED, true),
            notifyBackgroundDurtSoundEnabled =
                prefs.getBoolean(KEY_NOTIFY_BACKGROUND_DURT_SOUND_ENABLED, true),
            notifyBackgroundDurtVibrationEnabled =
                prefs.getBoolean(KEY_NOTIFY_BACKGROUND_DURT_VIBRATION_ENABLED, true),

            mentionBlockedNickList = prefs.getString(KEY_MENTION_BLOCKED_NICK_LIST, "").orEmpty(),
            mentionBlockedChannelList = prefs.getString(KEY_MENTION_BLOCKED_CHANNEL_LIST, "").orEmpty(),
            eventUserDisplayMode = prefs.getString(KEY_EVENT_USER_DISPLAY_MODE, EVENT_USER_DISPLAY_MODE_NICK_HOST)
                .orEmpty()
                .ifBlank { EVENT_USER_DISPLAY_MODE_NICK_HOST },
            showJoinMessages = prefs.getBoolean(KEY_SHOW_JOIN_MESSAGES, true),
            showPartMessages = prefs.getBoolean(KEY_SHOW_PART_MESSAGES, true),
            showQuitMessages = prefs.getBoolean(KEY_SHOW_QUIT_MESSAGES, true),
            showNickChangeMessages = prefs.getBoolean(KEY_SHOW_NICK_CHANGE_MESSAGES, true),
            showModeChangeMessages = prefs.getBoolean(KEY_SHOW_MODE_CHANGE_MESSAGES, true),
            showKickMessages = prefs.getBoolean(KEY_SHOW_KICK_MESSAGES, true),
            showTopicMessages = prefs.getBoolean(KEY_SHOW_TOPIC_MESSAGES, true),
            showUserNoticeMessages = prefs.getBoolean(KEY_SHOW_USER_NOTICE_MESSAGES, true),
            showServerNoticeMessages = prefs.getBoolean(KEY_SHOW_SERVER_NOTICE_MESSAGES, true)
        )
    }

    private fun saveAppSettings(settings: AppSettings) {
        // Writes every field that loadAppSettings reads, with the same keys; a field added to one
        // must be added to the other or it will not survive a restart.
        getSharedPreferences(APP_SETTINGS_PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AUTO_PLAY_RADIO_ON_CONNECT, settings.autoPlayRadioOnConnect)
            .putBoolean(KEY_AUTO_REJOIN_ON_KICK, settings.autoRejoinOnKick)
            .putBoolean(KEY_AUTO_JOIN_ON_INVITE, settings.autoJoinOnInvite)
            .putString(KEY_PART_MESSAGE, settings.partMessage)
            .putString(KEY_QUIT_MESSAGE, settings.quitMessage)
            .putBoolean(KEY_LOGGING_ENABLED, settings.loggingEnabled)
            .putString(KEY_LOG_FOLDER_PATH, settings.logFolderPath)
            .putBoolean(KEY_AUTO_CLEAR_LOGS_ENABLED, settings.autoClearLogsEnabled)
            .putString(KEY_AUTO_CLEAR_LOGS_PERIOD, settings.autoClearLogsPeriod)
            .putString(KEY_APPEARANCE_THEME_MODE, settings.appearanceThemeMode)
            .putString(KEY_APPEARANCE_FONT_FAMILY, settings.appearanceFontFamily)
            .putInt(KEY_APPEARANCE_MESSAGE_FONT_SIZE_SP, settings.appearanceMessageFontSizeSp)
            .putInt(KEY_APPEARANCE_OWN_MESSAGE_COLOR_CODE, settings.appearanceOwnMessageColorCode)
            .putBoolean(KEY_APPEARANCE_SEND_OWN_MESSAGE_COLOR_TO_IRC, settings.appearanceSendOwnMessageColorToIRC)
            .putBoolean(KEY_APPEARANCE_CAPITALIZE_SENTENCES, settings.appearanceCapitalizeSentences)
            .putString(KEY_APPEARANCE_TIMESTAMP_FORMAT, settings.appearanceTimestampFormat)
            .putBoolean(KEY_APPEARANCE_SHOW_TIMESTAMPS, settings.appearanceShowTimestamps)
            .putInt(KEY_NICK_COLOR_OWNER_CODE, settings.nickColorOwnerCode)
            .putInt(KEY_NICK_COLOR_ADMIN_CODE, settings.nickColorAdminCode)
            .putInt(KEY_NICK_COLOR_OP_CODE, settings.nickColorOpCode)
            .putInt(KEY_NICK_COLOR_HALFOP_CODE, settings.nickColorHalfOpCode)
            .putInt(KEY_NICK_COLOR_VOICE_CODE, settings.nickColorVoiceCode)
            .putInt(KEY_NICK_COLOR_NORMAL_CODE, settings.nickColorNormalCode)
            .putString(KEY_OWN_NICK_COLOR_MODE, settings.ownNickColorMode)
            .putInt(KEY_OWN_NICK_CUSTOM_COLOR_CODE, settings.ownNickCustomColorCode)
            .putString(KEY_AUTO_JOIN_CHANNEL_LIST, settings.autoJoinChannelList)
            .putString(KEY_NOTIFY_NICK_LIST, settings.notifyNickList)
            .putString(KEY_BLOCKED_NICK_LIST, settings.blockedNickList)
            .putBoolean(
                KEY_NOTIFY_FOREGROUND_MENTION_SOUND_ENABLED,
                settings.notifyForegroundMentionSoundEnabled
            )
            .putBoolean(
                KEY_NOTIFY_FOREGROUND_MENTION_VIBRATION_ENABLED,
                settings.notifyForegroundMentionVibrationEnabled
            )
            .putBoolean(
                KEY_NOTIFY_FOREGROUND_DURT_SOUND_ENABLED,
                settings.notifyForegroundDurtSoundEnabled
            )
            .putBoolean(
                KEY_NOTIFY_FOREGROUND_DURT_VIBRATION_ENABLED,
                settings.notifyForegroundDurtVibrationEnabled
            )
            .putBoolean(
                KEY_NOTIFY_BACKGROUND_MENTION_SOUND_ENABLED,
                settings.notifyBackgroundMentionSoundEnabled
            )
            .putBoolean(
                KEY_NOTIFY_BACKGROUND_MENTION_VIBRATION_ENABLED,
                settings.notifyBackgroundMentionVibrationEnabled
            )
            .putBoolean(
                KEY_NOTIFY_BACKGROUND_PRIVATE_MESSAGE_SOUND_ENABLED,
                settings.notifyBackgroundPrivateMessageSoundEnabled
            )
            .putBoolean(
                KEY_NOTIFY_BACKGROUND_PRIVATE_MESSAGE_VIBRATION_ENABLED,
                settings.notifyBackgroundPrivateMessageVibrationEnabled
            )
            .putBoolean(
                KEY_NOTIFY_BACKGROUND_DURT_SOUND_ENABLED,
                settings.notifyBackgroundDurtSoundEnabled
            )
            .putBoolean(
                KEY_NOTIFY_BACKGROUND_DURT_VIBRATION_ENABLED,
                settings.notifyBackgroundDurtVibrationEnabled
            )
            .putString(KEY_MENTION_BLOCKED_NICK_LIST, settings.mentionBlockedNickList)
            .putString(KEY_MENTION_BLOCKED_CHANNEL_LIST, settings.mentionBlockedChannelList)
            .putString(KEY_EVENT_USER_DISPLAY_MODE, settings.eventUserDisplayMode)
            .putBoolean(KEY_SHOW_JOIN_MESSAGES, settings.showJoinMessages)
            .putBoolean(KEY_SHOW_PART_MESSAGES, settings.showPartMessages)
            .putBoolean(KEY_SHOW_QUIT_MESSAGES, settings.showQuitMessages)
            .putBoolean(KEY_SHOW_NICK_CHANGE_MESSAGES, settings.showNickChangeMessages)
            .putBoolean(KEY_SHOW_MODE_CHANGE_MESSAGES, settings.showModeChangeMessages)
            .putBoolean(KEY_SHOW_KICK_MESSAGES, settings.showKickMessages)
            .putBoolean(KEY_SHOW_TOPIC_MESSAGES, settings.showTopicMessages)
            .putBoolean(KEY_SHOW_USER_NOTICE_MESSAGES, settings.showUserNoticeMessages)
            .putBoolean(KEY_SHOW_SERVER_NOTICE_MESSAGES, settings.showServerNoticeMessages)
            .apply()
    }

    private fun getMainAppFolderName(): String {
        // The input is a constant with no unsafe characters, so the result is "VayBeIRC"; blank
        // fallback, replacements and the 80 character cut only matter if the source text changes.
        val safeName = "VayBeIRC".trim().ifBlank { "VayBeIRC" }
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .replace(Regex("""\s+"""), "_")

        return safeName.take(80)
    }

    private fun getMainInternalLogsRootDir(): File {
        // Logs go under the app's private files: filesDir/VayBeIRC/logs.
        return File(
            File(filesDir, getMainAppFolderName()),
            "logs"
        )
    }

    private fun getMainLogsRootDir(): File {
        return getMainInternalLogsRootDir()
    }

    private fun listLogTargets(category: LogCategory): List<LogTargetItem> {
        // Each category has its own folder with one subfolder per target; a missing folder gives
        // an empty list.
        val categoryDir = File(getMainLogsRootDir(), category.folderName)

        if (!categoryDir.exists() || !categoryDir.isDirectory) {
            return emptyList()
        }

        // listFiles can return null, which orEmpty turns into an empty list; folders are sorted by
        // name, A to Z.
        return categoryDir.listFiles().orEmpty()
            .filter { it.isDirectory }
            .sortedBy { it.name }
            .map {
                LogTargetItem(
                    name = it.name,
                    file = it
                )
            }
    }

    private fun listLogFiles(targetDir: File): List<LogFileItem> {
        if (!targetDir.exists() || !targetDir.isDirectory) {
            return emptyList()
        }

        // Only ".txt" files, in any case of the extension, sorted by name Z to A; "b.txt" comes
        // before "a.txt".
        return targetDir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".txt", ignoreCase = true) }
            .sortedByDescending { it.name }
            .map {
                LogFileItem(
                    name = it.name,
                    file = it
                )
            }
    }

    private fun readLogFileContent(file: File): String {
        // Missing files and read errors both give an empty string, so callers cannot tell them
        // apart.
        return try {
            if (file.exists() && file.isFile) {
                file.readText(Charsets.UTF_8)
            } else {
                ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun clearAllInternalLogs(): Boolean {
        // The root is deleted and then created again empty; the result is true unless an exception
        // is thrown.
        return try {
            val rootDir = getMainLogsRootDir()

            if (rootDir.exists()) {
                rootDir.deleteRecursively()
            }

            rootDir.mkdirs()
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun deleteLogFile(file: File): Boolean {
        return try {
            // Deletes only regular files; a folder or a missing path gives false.
            file.exists() && file.isFile && file.delete()
        } catch (_: Exception) {
            false
        }
    }

    // Characters that a file name cannot hold become "_"; a blank name falls back to "log".
    private fun sanitizeSharedLogFileName(fileName: String): String {
        return fileName.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "log" }
    }

    private fun shareLogFile(file: File, exportFileName: String) {
        if (!file.exists() || !file.isFile) {
            return
        }

        try {
            // Adds ".txt" exactly once: "chat" and "chat.txt" both become "chat.txt".
            val safeDisplayName = sanitizeSharedLogFileName(exportFileName).removeSuffix(".txt") + ".txt"
            // The log is copied into the cache folder so only the copy is exposed through the
            // content URI.
            val shareTempDir = File(cacheDir, "shared_logs")

            if (!shareTempDir.exists()) {
                shareTempDir.mkdirs()
            }

            val tempFile = File(shareTempDir, safeDisplayName)
            // A copy left from an earlier share with the same name is replaced.
            file.copyTo(tempFile, overwrite = true)

            // The authority must equal the FileProvider authority the app declares, or this throws
            // and the share is dropped by the catch below.
            val logUri = FileProvider.getUriForFile(
                this@MainActivity,
                "$packageName.fileprovider",
                tempFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, logUri)
                putExtra(Intent.EXTRA_SUBJECT, safeDisplayName)
                putExtra(Intent.EXTRA_TITLE, safeDisplayName)
                // Lets the chosen app read the URI without any storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Logu Paylaş"
                )
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Clears the local mirrors at once and resets the active window on the UI thread;
     * targetHistory is cleared and then holds only Status.
     */
    private fun resetRuntimeForNewConnection() {
        joinedTargets.clear()
        privateTargets.clear()
        targetHistory.clear()
        debugState.value = "CONNECTING"

        runOnUiThread {
            activeTarget.value = statusTarget
            targetHistory.removeAll { ircEquals(it, statusTarget) }
            targetHistory.add(statusTarget)
        }
    }

    private fun sendConnectCommandToVayBeService(
        form: IRCLoginForm,
        statusText: String
    ) {
        // The extra keys are read by the service's CONNECT handling, so they must stay in step
        // with it.
        val connectIntent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.CONNECT"

            putExtra("extra_nick", form.nick)
            putExtra("extra_password", form.password)
            putExtra("extra_alternative_nick", form.alternativeNick)
            putExtra("extra_username", form.username)
            putExtra("extra_real_name", form.realName)

            putExtra("com.seltenia.vaybeirc.extra.OPER_NICK", form.operNick)
            putExtra("com.seltenia.vaybeirc.extra.OPER_PASSWORD", form.operPassword)
            putExtra(
                "com.seltenia.vaybeirc.extra.AUTO_OPER_ENABLED",
                form.autoOperEnabled
            )

            putExtra("extra_status_text", statusText)
        }

        // startForegroundService, so the connect also works when the service is not running yet.
        ContextCompat.startForegroundService(this, connectIntent)
    }

    private fun hasRestorableChatRuntime(): Boolean {
        val runtimeState = VayBeIRCRuntimeStore.state.value
        // True when any channel or private window is open or any window holds a message.
        return runtimeState.joinedTargets.isNotEmpty() ||
            runtimeState.privateTargets.isNotEmpty() ||
            runtimeState.messagesByTarget.values.any { messages -> messages.isNotEmpty() }
    }

    private fun connectWithLoginForm(
        form: IRCLoginForm,
        resetRuntime: Boolean = true,
        reconnectFromExistingWindows: Boolean = false
    ) {
        // Only the nick is checked for blank here; the other fields get their defaults from
        // sanitizeLoginForm.
        val cleanNick = form.nick.trim()

        if (cleanNick.isBlank()) {
            loginErrorState.value = "Nick boş bırakılamaz."
            return
        }

        // Cleared so a connect after an earlier exit is not blocked by the exit guard.
        appExiting = false
        nickServIdentifySent = false
        nickServIdentifySentAtMillis = 0L

        val sanitizedForm = sanitizeLoginForm(form.copy(nick = cleanNick))

        // The cleaned form is shown and saved before the connect intent goes out, so the login
        // screen and prefs match what the service receives.
        loginFormState.value = sanitizedForm
        saveLoginForm(sanitizedForm)
        loginErrorState.value = null

        val statusText = if (reconnectFromExistingWindows) {
            VayBeIRCAppConfig.notificationReconnectingText
        } else {
            VayBeIRCAppConfig.notificationConnectingText
        }

        // A fresh start clears the windows both locally and in the store; every other flag
        // combination keeps the windows and resets only the connection state.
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

        // Switches to the chat at once and marks the session open, so a restart with restorable
        // windows goes back to the chat.
        showLoginScreenState.value = false
        markChatSessionOpened(true)
        updateVayBeForegroundService(statusText)
    }

    private fun getCurrentIRCNickSafe(): String {
        // Fallback order is the store's nick, then the login form, then DEFAULT_NICK, so the
        // result is never blank.
        val runtimeNick = VayBeIRCRuntimeStore.state.value.currentNick
        return runtimeNick.ifBlank {
            loginFormState.value.nick.ifBlank { DEFAULT_NICK }
        }
    }

    private fun getCurrentActiveTarget(): String {
        // The store's active window comes first, then the local mirror, then Status.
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

        // Splits on spaces, common punctuation and brackets. For nick "joe" the text "hey, Joe!"
        // gives tokens "hey", "", "Joe", "" and matches through ircEquals.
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
        // Lines in the status window never count as mentions.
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

        // Switches the mode: if the nick already has it the sign is "-". For example, a nick with
        // 'o' in its modes on #c sends "MODE #c -o nick".
        val sign = if (hasIRCModeInNickItem(item, mode)) "-" else "+"
        sendRawToVayBeIRCService("MODE $cleanChannel $sign$mode $cleanNick", false)
    }

    private fun sendKickForNick(channel: String, nick: String) {
        val cleanChannel = channel.trim()
        val cleanNick = nick.trim()

        if (cleanChannel.isBlank() || cleanNick.isBlank()) return
        if (!isChannelTarget(cleanChannel)) return

        // Sent only for channel targets; the kick reason text is fixed.
        sendRawToVayBeIRCService("KICK $cleanChannel $cleanNick :Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendKickBanForNick(channel: String, nick: String) {
        val cleanChannel = channel.trim()
        val cleanNick = nick.trim()

        if (cleanChannel.isBlank() || cleanNick.isBlank()) return
        if (!isChannelTarget(cleanChannel)) return

        // The ban mask nick!*@* is set before the kick so the user cannot rejoin at once.
        sendRawToVayBeIRCService("MODE $cleanChannel +b $cleanNick!*@*", false)
        sendRawToVayBeIRCService("KICK $cleanChannel $cleanNick :Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendKillForNick(nick: String) {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) return

        sendRawToVayBeIRCService("KILL $cleanNick :Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendZlineForNick(nick: String) {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) return

        // The line is sent with the reason after a dash as written; the channel plays no part.
        sendRawToVayBeIRCService("ZLINE $cleanNick - Lütfen Sunucu Kurallarına Uyunuz", false)
    }

    private fun sendExtraActionForNick(
        channel: String,
        nick: String,
        action: String,
        item: VayBeIRCNickItem
    ) {
        // Actions are matched on their label text: the kick labels exactly, the mode labels by
        // prefix with a trailing space. Any other label does nothing.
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
        // Looks only for the colour control character; bold or other codes alone do not count.
        return text.contains('\u0003')
    }

    private fun buildMentionActionFormattedText(
        senderNick: String,
        actionText: String
    ): IRCFormattedText {
        // The "* nick " prefix gets colour code 4, and uncoloured action segments get the same
        // code below so the line reads as one colour.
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

        // Raw and plain text carry the same prefix as the segments, so copying and logging show
        // the full line.
        return IRCFormattedText(
            rawText = "* $senderNick ${formattedAction.rawText}",
            plainText = "* $senderNick ${formattedAction.plainText}",
            segments = listOf(prefixSegment) + actionSegments
        )
    }

    private fun mentionInfoMessageText(messageText: String): String {
        // Text that already has colour is left alone; otherwise colour 01 is put in front. No
        // reset is added at the end.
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

        // Sent with startForegroundService so the service learns about foreground and background
        // even when it must be started.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun addCommandInfoLine(
        target: String,
        message: String,
        colorCode: String = "02",
        timestampColor: Int = 0xFF00007F.toInt()
    ) {
        addDebugMessage(
            message = "\u0003$colorCode* $message\u000f",
            target = target,
            colorizeTimestamp = true,
            timestampColor = timestampColor
        )
    }

    private fun addOutgoingCommandLine(
        target: String,
        receiver: String,
        message: String,
        colorCode: String = "02",
        timestampColor: Int = 0xFF00007F.toInt()
    ) {
        // Shows "-> *receiver* message" in the given window, or in Status when the target is
        // blank.
        addDebugMessage(
            message = "\u0003$colorCode-> *$receiver* $message\u000f",
            target = target.ifBlank { statusTarget },
            colorizeTimestamp = true,
            timestampColor = timestampColor
        )
    }

    private fun getIdleSeconds(): Long {
        // Milliseconds since the last send, as whole seconds; 2500 ms gives 2, and a clock set
        // back gives 0 instead of a negative.
        val diff = System.currentTimeMillis() - lastServerMessageSentMillis
        return (diff / 1000L).coerceAtLeast(0L)
    }

    private fun markServerMessageSent() {
        lastServerMessageSentMillis = System.currentTimeMillis()
    }

    private fun requestServiceIRCPingNow() {
        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.PING_NOW"
        }
        // Asks the service to measure latency now; onResume calls it first in the resync job.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun updatePingText(newPingText: String) {
        // Posted to the UI thread because it is also called from the IO scope.
        runOnUiThread {
            pingTextState.value = newPingText
        }
    }

    private fun refreshJoinedChannelsAfterResume() {
        // The store's list is read once, so a change during the loop does not alter what is sent.
        val runtimeJoinedTargets = VayBeIRCRuntimeStore.state.value.joinedTargets

        if (runtimeJoinedTargets.isEmpty()) {
            return
        }

        runtimeJoinedTargets.forEach { channel ->
            val cleanChannel = channel.trim()

            // Only names that look like channels get a NAMES request, and the replies are not
            // routed to Status.
            if (cleanChannel.isNotBlank() && isChannelTarget(cleanChannel)) {
                sendRawToVayBeIRCService("NAMES $cleanChannel", false)
            }
        }
    }

    private fun normalizeChannelName(channel: String?): String {
        if (channel.isNullOrBlank()) return ""
        // Plain lowercase, not ircCaseFold, so "[a]" and "{a}" stay different here.
        return channel.trim().lowercase()
    }

    private fun isValidIRCPrivateNickTarget(nick: String): Boolean {
        val cleanNick = nick.trim()
        if (cleanNick.isBlank()) return false
        // Channels and the status window are never valid private targets.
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
        // A channel must have at least one character after "#"; other channel prefixes go on to
        // the nick check and fail because their first character is not allowed.
        if (cleanTarget.startsWith("#")) return cleanTarget.length > 1
        return isValidIRCPrivateNickTarget(cleanTarget)
    }

    private fun syncLocalTargetsFromRuntimeStore() {
        val runtimeState = VayBeIRCRuntimeStore.state.value

        joinedTargets.clear()
        // Trims, drops blanks and keeps the first spelling of each IRC-equal name; "#Chat" then
        // "#chat" leaves "#Chat".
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

        // The active window needs no unread mark.
        if (ircEquals(cleanTarget, getCurrentActiveTarget())) return

        markTargetUnread(cleanTarget, highlight)
    }

    private fun addOwnMessageToTarget(target: String, message: String) {
        val cleanTarget = target.trim()

        if (cleanTarget.isBlank()) {
            return
        }

        val ownNick = getCurrentIRCNickSafe()
        // In a channel the own nick gets its channel prefix from the nick list, so "joe" with "@"
        // shows as "<@joe> ".
        val visibleNick = if (isChannelTarget(cleanTarget)) {
            nickWithChannelPrefix(cleanTarget, ownNick)
        } else {
            ownNick
        }

        // The local copy always gets the own colour unless it already has colour, while the copy
        // sent to IRC gets it only when that setting is on.
        val preparedMessage = prepareLocalOwnPlainMessage(message)

        addDebugFormattedMessage(
            cleanTarget,
            "<$visibleNick> ",
            IRCTextFormatter.parse(preparedMessage)
        )

        markTargetUnreadIfNotActive(cleanTarget, highlight = false)
    }

    private fun addOwnActionToTarget(target: String, actionText: String) {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) {
            return
        }

        val myNick = getCurrentIRCNickSafe()
        val displayNick = if (isChannelTarget(cleanTarget)) {
            nickWithChannelPrefix(cleanTarget, myNick)
        } else {
            myNick
        }

        // IRC color 06 text, shown locally in ARGB 0xFF9C009C.
        addDebugMessage(
            message = "\u000306* $displayNick $actionText\u000f",
            target = cleanTarget,
            colorizeTimestamp = true,
            timestampColor = 0xFF9C009C.toInt()
        )

        markTargetUnreadIfNotActive(cleanTarget)
    }

    /**
     * The lookup and update run on the UI thread, so the change may take effect after this
     * returns.
     */
    private fun setActiveTarget(target: String) {
        val cleanTarget = target.trim()
        if (cleanTarget.isBlank()) {
            return
        }

        runOnUiThread {
            syncLocalTargetsFromRuntimeStore()

            val runtimeState = VayBeIRCRuntimeStore.state.value

            // Picks the existing spelling: Status stays as named, channels are looked up among
            // joined channels, other names among private windows, and unknown names are used as
            // typed.
            val safeTarget = if (isStatusTarget(cleanTarget)) {
                statusTarget
            } else if (cleanTarget.startsWith("#")) {
                runtimeState.joinedTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: joinedTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: cleanTarget
            } else {
                runtimeState.privateTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: privateTargets.firstOrNull { ircEquals(it, cleanTarget) }
                    ?: cleanTarget
            }

            activeTarget.value = safeTarget
            // Saved right away; saveLastActiveTarget skips unknown targets and Status while other
            // windows are open.
            saveLastActiveTarget(safeTarget)

            // Moves the target to the end of the history so it counts as the most recent.
            targetHistory.removeAll { ircEquals(it, safeTarget) }
            targetHistory.add(safeTarget)

            // The store gets the same spelling so the screen and the notifications agree on the
            // active window.
            VayBeIRCRuntimeStore.setActiveTarget(safeTarget)
        }
    }

    private fun findPreviousActiveTargetAfterClose(closedTarget: String): String {
        val cleanClosedTarget = closedTarget.trim()

        val runtimeState = VayBeIRCRuntimeStore.state.value

        // Windows that will still exist: store and local lists merged, trimmed, without blanks or
        // the closed target, and with IRC-equal duplicates removed.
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

        // Newest visit first; the first one that is still open and is not Status wins.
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

        // With no usable history, the last channel in the merged list is chosen, then the last
        // private window, and finally Status.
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
        // setActiveTarget updates the store on the UI thread later; the direct call below makes
        // the store change at once.
        setActiveTarget(nextTarget)
        VayBeIRCRuntimeStore.setActiveTarget(nextTarget)
    }

    private fun nickWithHost(nick: String?, hostmask: String?): String {
        return when {
            // Blank nick gives "?", a missing host gives the nick alone, otherwise "joe
            // (user@host)".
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

        // Empty prefix when the channel is unknown or the nick is not in its list, so the nick is
        // shown bare.
        val prefix = findRuntimeNickPrefix(channel, cleanNick)
        return "$prefix$cleanNick"
    }

    private fun findRuntimeNickPrefix(channel: String?, nick: String?): String {
        val cleanChannel = channel?.trim().orEmpty()
        val cleanNick = nick?.trim().orEmpty()

        if (cleanChannel.isBlank() || cleanNick.isBlank() || !isChannelTarget(cleanChannel)) {
            return ""
        }

        // The joined channel's own spelling is used as the key for the nick list.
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
            // Same output as nickWithHost with the prefix put in front, for example "@joe
            // (user@host)".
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

        // Counts as activity for the idle timer before the request is sent.
        markServerMessageSent()
        sendRawToVayBeIRCService("NAMES $channel")
    }

    private fun openPrivateTarget(nick: String?) {
        val cleanNick = nick?.trim().orEmpty()

        if (
            cleanNick.isBlank() ||
            cleanNick.startsWith("#") ||
            isStatusTarget(cleanNick)
        ) {
            return
        }

        // Adds the window to the store and tells the service; channel names and Status are refused
        // above.
        VayBeIRCRuntimeStore.addPrivateTarget(cleanNick)
        sendPrivateTargetOpenedToService(cleanNick)
    }

    private fun findExistingPrivateTarget(nick: String): String? {
        val cleanNick = nick.trim()

        if (cleanNick.isBlank()) {
            return null
        }

        // The store's spelling comes first, then the local mirror; null means no window is open.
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

        // Tells the service that a private window is now open.
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    private fun sendPrivateTargetClosedToService(nick: String) {
        val cleanNick = nick.trim()

        // Only real nicks reach the service; channel names and Status are dropped.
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
        // Returns the open window's spelling or, when none is open, the trimmed input.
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

        val canonicalTarget = canonicalPrivateTarget(cleanNick)

        // Only sends the close intent; the store is not changed here.
        sendPrivateTargetClosedToService(canonicalTarget)
    }

    private fun findExistingJoinedChannel(channel: String): String? {
        val cleanChannel = channel.trim()

        if (cleanChannel.isBlank()) {
            return null
        }

        // Store first, then the local mirror; null when the channel is not joined.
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

        // A lone "/" is not a command and falls through to be sent as normal text.
        if (trimmedInput.startsWith("/") && trimmedInput.length > 1) {
            handleSlashCommand(
                activeTargetName = cleanTarget,
                input = trimmedInput
            )
            return
        }

        // The status window takes only commands; plain text there gets a hint line and nothing is
        // sent.
        if (cleanTarget == statusTarget) {
            // IRC color 02 text, shown locally in ARGB 0xFF00007F.
            addDebugMessage(
                message = "\u000302* Status ekranına yalnızca /komut gönderebilirsiniz.\u000f",
                target = statusTarget,
                colorizeTimestamp = true,
                timestampColor = 0xFF00007F.toInt()
            )
            return
        }

        if (input.trim().isNotBlank()) {
            // Outgoing text gets optional capitalization, the own colour only when that setting is
            // on, and emoji turned into shortcodes; the local copy is prepared from the same input
            // separately.
            val outgoingMessage = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(
                prepareIRCOutgoingPlainMessage(input)
            )

            addOwnMessageToTarget(
                target = cleanTarget,
                message = input
            )

            markServerMessageSent()
            // sendRawToVayBeIRCService trims the whole line, so spaces at the end of the message
            // are not sent.
            sendRawToVayBeIRCService("PRIVMSG $cleanTarget :$outgoingMessage")
        }
    }

    private fun capitalizeMessageSentencesIfNeeded(message: String): String {
        // Nothing changes when the setting is off or the text is blank.
        if (!appSettingsState.value.appearanceCapitalizeSentences || message.isBlank()) {
            return message
        }

        val result = StringBuilder(message.length)
        var shouldCapitalizeNextLetter = true

        // The first letter of the text and the first letter after ".", "!" or "?" become upper
        // case; whitespace keeps the state. "hi. ok" gives "Hi. Ok", and "2 kedi" gives "2 Kedi"
        // because a non-letter before the first letter keeps the flag on.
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
        // Limits the code to 1..15 and pads it to two digits: 3 gives "03", 0 gives "01", 20 gives
        // "15".
        return colorCode.coerceIn(1, 15).toString().padStart(2, '0')
    }

    private fun applyOwnMessageColorForLocalView(message: String): String {
        // Blank text returns "", so no empty colour wrapper is made.
        if (message.trim().isBlank()) {
            return ""
        }

        if (hasIRCColorCode(message)) {
            return message
        }

        val colorCode = formatIRCColorCodeForMessage(appSettingsState.value.appearanceOwnMessageColorCode)
        // Wraps the whole text in the chosen colour and a reset so the colour does not run on.
        return "\u0003$colorCode$message\u000f"
    }

    private fun applyOwnMessageColorForIRCIfNeeded(message: String): String {
        if (message.trim().isBlank()) {
            return ""
        }

        // With the setting off, the server gets the text without colour while the local view still
        // shows colour.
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

        // The shared first step for both the local and the outgoing versions.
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

    private fun handleSlashCommand(activeTargetName: String, input: String) {
        // Example: "/msg Joe hi there" gives body "msg Joe hi there", command "MSG" and rest "Joe
        // hi there".
        val body = input
            .removePrefix("/")
            .trim()

        if (body.isBlank()) return

        // Locale.ROOT upper case gives "DÜRT" for "dürt" and keeps the result the same on any
        // device locale.
        val command = body
            .substringBefore(" ")
            .uppercase(Locale.ROOT)

        // Empty when the command has no arguments, because substringAfter falls back to "".
        val rest = body
            .substringAfter(" ", "")
            .trim()

        // Several commands have short aliases; a command not listed is sent to the server as it
        // is.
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
                // Any other command goes to the server as a raw line, for example "/topic #c hi"
                // becomes "TOPIC #c hi".
                sendUnknownSlashCommandAsRaw(command, rest)
            }
        }
    }

    private fun handleMsgCommand(
        activeTargetName: String,
        rest: String
    ) {
        // The first word is the receiver and the rest is the message; "/msg joe hi" gives "joe"
        // and "hi".
        val target = rest
            .substringBefore(" ")
            .trim()
        val sourceTarget = activeTargetName
            .ifBlank { statusTarget }

        val message = rest
            .substringAfter(" ", "")
            .trim()

        // Errors are shown in the window the command was typed in.
        if (!isValidIRCMessageTarget(target) || message.isBlank()) {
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

        // A channel that is not joined gives null, so no window gets the local copy; a nick always
        // resolves to a spelling.
        val displayTarget = when {
            target.startsWith("#") -> findExistingJoinedChannel(target)

            else ->
                findExistingPrivateTarget(target)
                    ?: canonicalPrivateTarget(target)
        }

        if (displayTarget != null) {
            if (!displayTarget.startsWith("#")) {
                // Sending to a nick opens its private window if it is not open yet.
                openPrivateTarget(displayTarget)
            }

            addOwnMessageToTarget(
                target = displayTarget,
                message = message
            )
        }

        // The same preparation and emoji conversion as ordinary messages; the receiver is sent as
        // typed.
        val safeForDecoder = prepareIRCOutgoingPlainMessage(message)
        val outgoingMessage = EmojiShortcodeMap.convertEmojiToShortcodeForIRC(safeForDecoder)

        markServerMessageSent()

        sendRawToVayBeIRCService(
            command = "PRIVMSG $target :$outgoingMessage"
        )
    }

    private fun handleQueryCommand(rest: String) {
        // "/q joe selam" gives target "joe" and message "selam"; with no message only the window
        // is opened and made active.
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

        // Uses an open window's spelling so the new window does not double up.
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

        // Gets capitalization and the optional colour; no emoji shortcode conversion is done on
        // this path.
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
        // The action goes to the window the command was typed in.
        val target = activeTargetName.trim()
        val actionText = prepareOutgoingPlainMessage(rest)

        // Exact match on "Status"; an action has no receiver there.
        if (target == statusTarget) {
            addDebugMessage(
                message = "\u000302* /me: Bu pencerede /me kullanamazsınız.\u000f",
                target = statusTarget,
                colorizeTimestamp = true,
                timestampColor = 0xFF00007F.toInt()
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

        // Uses the store's joined channels; with none, nothing is shown or sent.
        val targets = VayBeIRCRuntimeStore.state.value.joinedTargets

        // The local copies are all added before any line is sent.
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

        // The message is prepared and converted once and the same text goes to every channel.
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

        // The action text is prepared before the blank check, so only spaces also count as
        // missing.
        val safeActionText = prepareOutgoingPlainMessage(
            rest.substringAfter(" ", "")
        )

        // Parameter errors for /describe always appear in Status.
        if (target.isBlank() || safeActionText.isBlank()) {
            addCommandParameterError(
                target = statusTarget,
                commandName = "describe"
            )
            return
        }

        // Shows the action in the existing window's spelling, else under the name as typed.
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

        // CTCP PING goes only to a nick, not a channel.
        if (!isValidIRCPrivateNickTarget(target)) {
            addCommandParameterError(
                target = activeTargetName.ifBlank { statusTarget },
                commandName = "ping"
            )

            return
        }

        // The current time in milliseconds is the PING payload, so the reply can be matched to it.
        val timestamp = System.currentTimeMillis().toString()

        val command = "PING $timestamp"
        // Preview line in colour 04 with a reset, matching the red timestamp used below.
        val preview = "\u000304-> [$target] $command\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorizeTimestamp = true,
            timestampColor = 0xFFFF0000.toInt()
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

        // Everything after the nick: the CTCP command and any argument.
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
                // PING without an argument gets the current milliseconds; any other command is
                // sent with or without its argument.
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
            colorizeTimestamp = true,
            timestampColor = 0xFFFF0000.toInt()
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

        if (ctcpReplyCommand.isBlank()) {
            addCommandInfoLine(
                target = statusTarget,
                message = "/ctcpreply: Yetersiz veya eksik parametre",
                colorCode = "02",
                timestampColor = 0xFF00007F.toInt()
            )

            return
        }

        // "/ctcpreply joe version x 1" gives "VERSION x 1", sent as a NOTICE, which is how CTCP
        // replies are carried.
        val ctcpLine = if (ctcpReplyArgument.isBlank()) {
            ctcpReplyCommand
        } else {
            "$ctcpReplyCommand $ctcpReplyArgument"
        }

        val preview = "\u000304-> [$target] $ctcpLine cevabı\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorizeTimestamp = true,
            timestampColor = 0xFFFF0000.toInt()
        )

        markServerMessageSent()

        // A CTCP reply is a NOTICE so the receiver does not answer it again.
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

        // A notice may go to a channel or a nick; errors go to the window the command was typed
        // in.
        if (!isValidIRCMessageTarget(target) || noticeText.isBlank()) {
            addCommandParameterError(
                target = activeTargetName,
                commandName = "notice"
            )

            return
        }

        // The nick in the preview is taken in order from the runtime store, then the login form,
        // then DEFAULT_NICK. It only affects the local preview; the server adds the real sender
        // prefix.
        val currentNick = VayBeIRCRuntimeStore.state.value.currentNick.ifBlank {
            loginFormState.value.nick.ifBlank { DEFAULT_NICK }
        }

        // Local preview in colour 02; the notice text here is not prepared.
        val preview = "\u000302-> -$currentNick- $noticeText\u000f"

        addDebugMessage(
            message = preview,
            target = activeTargetName.ifBlank { statusTarget },
            colorizeTimestamp = true,
            timestampColor = 0xFF00007F.toInt()
        )

        markServerMessageSent()

        // Only the sent copy gets capitalization and the optional colour.
        sendRawToVayBeIRCService(
            command = "NOTICE $target :" + prepareIRCOutgoingPlainMessage(noticeText)
        )
    }

    private fun handleJoinCommand(rest: String) {
        // Only the first word is used, so "/join #a key" sends "JOIN #a" and the key is dropped.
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

        // "chat" becomes "#chat"; a name that already starts with "#" is kept.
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

        // With no argument the current window is left, if it is a channel; with arguments the
        // first word must start with "#", else nothing is sent.
        val target: String
        val reason: String?

        if (input.isBlank()) {
            target = activeTargetName

            if (!target.startsWith("#")) {
                return
            }

            reason = getConfiguredPartMessage()
        } else {
            val possibleTarget = input
                .substringBefore(" ")
                .trim()

            if (!possibleTarget.startsWith("#")) {
                return
            }

            target = possibleTarget

            // "/part #c bye" uses "bye" as the reason; a missing reason becomes the configured
            // part message.
            reason = input
                .substringAfter(" ", "")
                .trim()
                .ifBlank {
                    getConfiguredPartMessage()
                }
        }

        // getConfiguredPartMessage is never blank, so in practice the reason form is always used.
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
        // No argument means the current window; "chat" is sent as "#chat" through requestNames.
        val target = rest
            .trim()
            .ifBlank {
                activeTargetName
            }
            .trim()

        // From Status, or with no target at all, a bare NAMES is sent.
        if (target.isBlank() || isStatusTarget(target)) {
            markServerMessageSent()

            sendRawToVayBeIRCService(
                command = "NAMES"
            )

            return
        }

        val channelTarget = if (target.startsWith("#")) {
            target
        } else {
            "#$target"
        }

        requestNames(channelTarget)
    }

    private fun handleQuitCommand(rest: String) {
        // A blank reason uses the configured quit message, which falls back to the default text.
        val quitMessage = rest.trim().ifBlank {
            getConfiguredQuitMessage()
        }

        // Local state is cleared before the service is told, so the screen shows the drop at once.
        connectionAliveState.value = false
        updatePingText("-")

        markServerMessageSent()

        disconnectVayBeIRCService(
            quitMessage = quitMessage
        )

        // Changes the ongoing notification to the disconnected text.
        updateVayBeForegroundService(
            statusText = VayBeIRCAppConfig.notificationDisconnectedText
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

        // Only private windows are closed; Status and channels are ignored.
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
        // Only lines starting with "raw " are echoed, and every command is still sent to OperServ.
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

        // With no nick a bare WHOIS is sent and the server answers with its error.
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

        // Works only in a channel window; the service handles the hop itself.
        if (!channel.startsWith("#")) {
            return
        }

        markServerMessageSent()

        sendHopToVayBeIRCService(
            channel = channel
        )
    }

    private fun handleRawCommand(activeTargetName: String, rest: String) {
        val raw = rest.trim()
        if (raw.isBlank()) {
            // With no argument an empty line is added to the current window and nothing is sent.
            val starterInfo = if (activeTargetName.isNotBlank()) activeTargetName else statusTarget
            addDebugMessage("", starterInfo, colorizeTimestamp = true, timestampColor = 0xFF00007F.toInt())
            return
        }

        // DURT komutu ham olarak sunucuya gönderilmez.
        val firstWord = raw.substringBefore(" ").uppercase()
        // Commands whose first word is DURT are not sent; others go out with that word upper-cased
        // and the rest as typed.
        if (firstWord != "DURT" && firstWord != "") {
            val messagePart = raw.substringAfter(" ", "").trim()
            val commandInput = if (messagePart.isBlank()) firstWord else firstWord + " " + messagePart
            val fakeInput = "" + commandInput + ""
            val commandTarget = if (activeTargetName.isNotBlank()) activeTargetName else statusTarget
            addDebugMessage(fakeInput, commandTarget, colorizeTimestamp = true, timestampColor = 0xFF00007F.toInt())
            markServerMessageSent()
            sendRawToVayBeIRCService(commandInput)
        }
    }

    private fun playDurtSound() {

        try {
            // A new player each time; it frees itself on completion, and a failure to create or
            // play is ignored.
            val player = MediaPlayer.create(this, R.raw.durt)

            player.setOnCompletionListener { completedPlayer ->

                try {
                    completedPlayer.release()

                } catch (_: Exception) {
                }
            }
            player.start()
        } catch (_: Exception) {
        }
    }

    private fun triggerDurtEffect() {

        // Vibration, sound and the shake tick all fire together for a sent DURT.
        vibratePhone()
        playDurtSound()
        triggerDurtVisualEffect()
    }

    private fun triggerDurtVisualEffect() {

        runOnUiThread {

            // Runs on the UI thread because the tick is Compose state.
            durtShakeTick.value = durtShakeTick.value + 1
        }
    }

    private fun handleDurtCommand(rest: String) {

        // Only the first word is used as the nick; it must pass the nick check.
        val nick = rest.substringBefore(" ").trim()

        if (!isValidIRCPrivateNickTarget(nick)) {

            addCommandParameterError(getCurrentActiveTarget(), "")

            return
        }

        sendDurtToVayBeIRCService(nick)
    }

    private fun handleDnsCommand(rest: String) {
        val query = rest.trim()
        // A blank query adds an empty status line and does nothing else.
        if (query.isBlank()) {
            addDebugMessage(
                message = "",
                target = statusTarget,
                colorizeTimestamp = true,
                timestampColor = 0xFF00007F.toInt()
            )
            return
        }

        val sourceInfoColor = 0xFF9C009C.toInt()
        val successColor = 0xFF9C009C.toInt()

        addCommandInfoLine(statusTarget, "Dns'ye Bakılıyor $query", "06", sourceInfoColor)
        // The server list is read here on the calling thread, before the IO job starts.
        val dnsServers = getConfiguredDnsServers()

        ircScope.launch(Dispatchers.IO) {
            val result = try {
                // IPv4 text gets a reverse PTR lookup through the configured servers; anything
                // else is resolved with the system resolver.
                if (isIpv4Address(query)) {
                    // The servers are asked in order; the first one that answers wins.
                    val ptr = try {
                        dnsServers.firstNotNullOfOrNull { dnsServer -> resolvePtrWithDnsServer(query, dnsServer) }
                    } catch (_: Exception) {
                        null
                    }

                    // No answer, an answer that is itself an address, or one equal to the query
                    // all count as not resolved.
                    if (ptr.isNullOrBlank() || isIpv4Address(ptr) || ptr.equals(query, ignoreCase = true)) {
                        "Dns Çözülemedi $query"
                    } else {
                        "Dns Çekilen $query$ptr"
                    }
                } else {
                    // getByName returns one address; a literal IPv6 text comes back as itself and
                    // is then reported as not resolved.
                    val resolved = InetAddress.getByName(query).hostAddress.orEmpty()
                    if (resolved.isBlank() || resolved.equals(query, ignoreCase = true)) {
                        "Dns Çözülemedi $query"
                    } else {
                        "Dns Çekilen $query$resolved"
                    }
                }
            } catch (_: Exception) {
                "Dns Çözülemedi $query"
            }

            // Called from the IO thread; the line goes through addDebugMessage into the store.
            addCommandInfoLine(statusTarget, result, "06", successColor)
        }
    }

    private fun isIpv4Address(value: String): Boolean {
        val parts = value.split(".")

        // Exactly four parts, each a number 0..255; "1.2.3" and a part "256" fail, while a leading
        // zero such as "01" passes.
        if (parts.size != 4) return false

        return parts.all { part -> part.toIntOrNull()?.let { number -> number in 0..255 } == true }
    }

    private fun buildReverseDnsName(ip: String): String? {
        val parts = ip.split(".")
        if (parts.size != 4) return null
        if (parts.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true }) return null
        // Reverses the four parts and adds the reverse zone; a.b.c.d gives d.c.b.a.in-addr.arpa.
        return parts.reversed().joinToString(".") + ".in-addr.arpa"
    }

    private fun encodeDnsName(name: String): ByteArray {
        val output = ArrayList<Byte>()
        val clean = name.trimEnd(*charArrayOf())
        // Each label is written as its length byte then its bytes, ended by a zero byte; "ab.cd"
        // gives 2 a b 2 c d 0.
        clean.split(".").forEach { label ->
            output.add(label.length.toByte())
            label.toByteArray(Charsets.UTF_8).forEach { output.add(it) }
        }
        output.add(0)
        return output.toByteArray()
    }

    // RFC 1035 query: 12-byte header (id, flags 0x0100 = recursion desired, QDCOUNT 1), the name,
    // then QTYPE PTR (12) and QCLASS IN (1).
    private fun buildPtrDnsQuery(reverseName: String): ByteArray {
        // A random query id; nextInt's upper bound is exclusive, so the value is 0..65534.
        val id = Random.nextInt(0, 65535)

        return byteArrayOf((id shr 8).toByte(), id.toByte(), 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00) + encodeDnsName(reverseName) + byteArrayOf(0x00, 0x0C, 0x00, 0x01)
    }

    // The /dns servers from the app settings, in the order they are asked.
    private fun getConfiguredDnsServers(): List<String> {
        // Entries are trimmed and blanks dropped; "a, ,b" gives [a, b].
        return getSharedPreferences(APP_SETTINGS_PREFS_NAME, MODE_PRIVATE)
            .getString(KEY_DNS_SERVER_LIST, DEFAULT_DNS_SERVER_LIST)
            .orEmpty()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    /**
     * Returns the name and the offset just after the name where it starts; a pointer jump does not
     * move that offset past the two pointer bytes.
     */
    private fun readDnsName(data: ByteArray, startOffset: Int): Pair<String, Int> {
        val labels = ArrayList<String>()
        var offset = startOffset
        var jumped = false
        var jumpCount = 0
        var nextOffset = startOffset

        while (offset < data.size) {
            // A zero length byte ends the name.
            val len = data[offset].toInt() and 0xFF
            if (len == 0) {
                if (!jumped) nextOffset = offset + 1
                break
            }
            // Sıkıştırılmış isim: üst iki bit set ise kalan 14 bit bir konum işaretçisidir.
            if ((len and 0xC0) == 0xC0) {
                // A pointer needs its second byte; a packet that ends early stops the read.
                val secondByte = if (offset + 1 < data.size) data[offset + 1].toInt() and 0xFF else break
                // Low six bits of the first byte and all eight of the second form the offset; 0xC0
                // 0x0C points to offset 12.
                val pointer = ((len and 0x3F) shl 8) or secondByte
                if (!jumped) nextOffset = offset + 2
                // Her işaretçi iki bayt kaplar; bundan fazla atlama ancak bir döngüde olur.
                jumpCount += 1
                // The jump limit stops endless pointer loops in a malformed reply.
                if (jumpCount > data.size / 2) break
                offset = pointer
                jumped = true
                continue
            }
            offset += 1
            // A label that runs past the packet stops the read, keeping the labels read so far.
            if (offset + len > data.size) break
            labels.add(String(data.copyOfRange(offset, offset + len), Charsets.UTF_8))
            offset += len
            if (!jumped) nextOffset = offset
        }

        return labels.joinToString(".").trimEnd(*charArrayOf()) to nextOffset
    }

    private fun resolvePtrWithDnsServer(ip: String, dnsServer: String = "1.1.1.1"): String? {
        val reverseName = buildReverseDnsName(ip) ?: return null
        val query = buildPtrDnsQuery(reverseName)

        DatagramSocket().use { socket ->
            socket.soTimeout = 2500
            // UDP to port 53 of the given server.
            socket.send(DatagramPacket(query, query.size, InetSocketAddress(dnsServer, 53)))

            // 512 bytes is the plain UDP reply size; anything longer is cut off here.
            val responseBuffer = ByteArray(512)
            val packet = DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(packet)

            val response = responseBuffer.copyOf(packet.length)
            if (response.size < 12) return null

            // Answer count from header bytes 6 and 7; zero means no PTR.
            val answerCount = ((response[6].toInt() and 0xFF) shl 8) or (response[7].toInt() and 0xFF)
            if (answerCount <= 0) return null

            // Başlıktan sonraki soru bölümü atlanır (isim + tip + sınıf).
            var offset = 12
            // Skips one question: the name, then 4 bytes of type and class.
            offset = readDnsName(response, offset).second + 4

            repeat(answerCount) {
                // Each answer is its name, type 2 bytes, class 2, TTL 4 and data length 2, so 10
                // fixed bytes must follow the name.
                offset = readDnsName(response, offset).second
                if (offset + 10 > response.size) return null

                val type = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
                offset += 2
                offset += 2
                offset += 4

                val dataLength = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
                offset += 2
                if (offset + dataLength > response.size) return null

                // Type 12 is PTR; the first one with a non-blank name is returned.
                if (type == 12) {
                    val ptr = readDnsName(response, offset)
                    if (ptr.first.isNotBlank()) return normalizeDnsName(ptr.first)
                }

                // Non-PTR answers are skipped by their data length.
                offset += dataLength
            }
        }

        return null
    }

    private fun normalizeDnsName(value: String): String {
        return value.trim().trimEnd(*charArrayOf())
    }

    private fun normalizeJoinChannelName(channel: String): String {
        val trimmed = channel.trim()
        // Blank stays blank; other text gets "#" unless it has one already, so "&x" becomes "#&x".
        if (trimmed.isBlank()) return trimmed
        return if (trimmed.startsWith("#")) trimmed else "#$trimmed"
    }

    private fun isStatusTarget(target: String): Boolean {
        return ircEquals(target, statusTarget)
    }

    private fun sendUnknownSlashCommandAsRaw(command: String, rest: String) {
        // The command arrives upper-cased from handleSlashCommand; the rest is kept as typed.
        val rawCommand = if (rest.isBlank()) command else "$command $rest"
        markServerMessageSent()
        sendRawToVayBeIRCService(rawCommand)
    }

    private fun addCommandParameterError(target: String, commandName: String) {
        val fakeInput = "" + commandName + ""
        // The line goes to the given window, or to Status when the target is blank.
        addDebugMessage(
            message = fakeInput,
            target = target.ifBlank { statusTarget },
            colorizeTimestamp = true,
            timestampColor = 0xFF00007F.toInt()
        )
    }

    private fun addDebugMessage(
        message: String,
        target: String = "",
        isGlobal: Boolean = false,
        colorizeTimestamp: Boolean = false,
        timestampColor: Int? = null,
        showTimestamp: Boolean = true,
        rowBackgroundColor: Int? = null,
        rowBorderColor: Int? = null,
        rowBorderRadiusDp: Float = 5f
    ) {
        // A blank target means the current active window, unlike addDebugFormattedMessage where it
        // means Status.
        val safeTarget = target.ifBlank { getCurrentActiveTarget() }
        // Shortcodes are turned back into emoji only for display; the stored text is parsed after
        // that step.
        val visibleMessage = EmojiShortcodeMap.convertShortcodeToEmojiForDisplay(message)
        val parsedMessage = IRCTextFormatter.parse(visibleMessage)

        addDebugFormattedMessage(
            target = safeTarget,
            prefix = "",
            formattedText = parsedMessage,
            isGlobal = isGlobal,
            colorizeTimestamp = colorizeTimestamp,
            timestampColor = timestampColor,
            showTimestamp = showTimestamp,
            rowBackgroundColor = rowBackgroundColor,
            rowBorderColor = rowBorderColor,
            rowBorderRadiusDp = rowBorderRadiusDp
        )
    }

    private fun addDebugFormattedMessage(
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
        // Every line ends up in a window; blank means Status.
        val safeTarget = target.ifBlank { statusTarget }
        VayBeIRCRuntimeStore.appendFormattedMessage(
            safeTarget,
            prefix,
            formattedText,
            isGlobal,
            colorizeTimestamp,
            timestampColor,
            showTimestamp,
            rowBackgroundColor,
            rowBorderColor,
            rowBorderRadiusDp
        )
        // A line in a window that is not active marks it unread without highlight.
        if (!ircEquals(safeTarget, getCurrentActiveTarget())) {
            VayBeIRCRuntimeStore.markTargetUnread(safeTarget, false)
        }
        // The service logs what it shows; the activity's own lines (own messages, command replies) are logged here.
        if (appSettingsState.value.loggingEnabled) {
            // Logging runs only when enabled; the line is written with its prefix.
            VayBeIRCForegroundService.writeLog(this, safeTarget, prefix + formattedText.rawText, appSettingsState.value)
        }
    }

private fun getSavedLastActiveTarget(): String {
val saved = getSharedPreferences(
"vaybeirc_runtime_prefs",
Context.MODE_PRIVATE
).getString(lastActiveTargetPreferenceKey, statusTarget)
// A missing or blank value means Status.
return saved?.trim().orEmpty().ifBlank { statusTarget }
}
private fun createNotificationChannel() {
// Channels only exist from Android O on; older versions skip this.
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
// High importance so private messages and mentions show as heads-up popups.
val channel = NotificationChannel(
notificationChannelId,
"VayBeIRC Mesaj Bildirimleri",
NotificationManager.IMPORTANCE_HIGH
).apply {
description = "Özel mesaj ve seslenme bildirimleri"
enableVibration(true)
setShowBadge(true)
}
val manager =
getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
manager.createNotificationChannel(channel)
}
}
private fun createPersistentNotificationChannel() {
if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
return
}
val manager = getSystemService(NotificationManager::class.java)
// Low importance with no sound or vibration for the ongoing connection notification.
val channel = NotificationChannel(
persistentNotificationChannelId,
"VayBeIRC Bağlantı Durumu",
NotificationManager.IMPORTANCE_LOW
).apply {
description = "VayBeIRC sabit bağlantı bildirimi"
setShowBadge(false)
enableVibration(false)
setSound(null, null)
}
manager.createNotificationChannel(channel)
}
private fun requestNotificationPermissionIfNeeded() {
// The runtime permission exists only from Android 13; older versions grant it at install.
if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
return
}
val hasPermission = ActivityCompat.checkSelfPermission(
this,
Manifest.permission.POST_NOTIFICATIONS
) == PackageManager.PERMISSION_GRANTED
if (hasPermission) {
return
}
ActivityCompat.requestPermissions(
this,
arrayOf(Manifest.permission.POST_NOTIFICATIONS),
notificationPermissionRequestCode
)
}
/**
 * A PendingIntent that brings this activity to the front and carries the window to open.
 */
private fun createOpenAppPendingIntent(targetToOpen: String? = null): PendingIntent {
val cleanTarget = targetToOpen?.trim().orEmpty()
val intent = Intent(this, MainActivity::class.java).apply {
// CLEAR_TOP with SINGLE_TOP reuses the running activity and delivers the tap to onNewIntent.
flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
if (cleanTarget.isNotBlank()) {
putExtra(notificationOpenTargetExtra, cleanTarget)
}
}
// One request code per target, so each target keeps its own PendingIntent; no target gives 0.
// FLAG_UPDATE_CURRENT replaces the extras for a code already in use.
val requestCode = if (cleanTarget.isNotBlank()) cleanTarget.hashCode() else 0
return PendingIntent.getActivity(
this,
requestCode,
intent,
PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
)
}
private fun handleNotificationOpenIntent(intent: Intent?) {
// The extra is read by its literal name, the same text as notificationOpenTargetExtra.
val targetToOpen = intent?.getStringExtra("extra_notification_open_target")?.trim().orEmpty()
if (targetToOpen.isBlank()) {
return
}
runOnUiThread {
when {
// Status, channels and nicks are each opened in their own way, and that window's notifications are
// then cleared.
isStatusTarget(targetToOpen) -> {
setActiveTarget(statusTarget)
clearServiceIRCNotificationsForTarget(statusTarget)
}
isChannelTarget(targetToOpen) -> {
val channelTarget = findExistingJoinedChannel(targetToOpen) ?: targetToOpen
setActiveTarget(channelTarget)
clearServiceIRCNotificationsForTarget(channelTarget)
}
else -> {
val privateTarget = canonicalPrivateTarget(targetToOpen)
openPrivateTarget(privateTarget)
setActiveTarget(privateTarget)
clearServiceIRCNotificationsForTarget(privateTarget)
}
}
}
}
private fun clearServiceIRCNotificationsForTarget(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.CLEAR_TARGET_NOTIFICATIONS"
putExtra("extra_notification_target", cleanTarget)
}
ContextCompat.startForegroundService(this, intent)
}
private fun showIRCNotification(
title: String,
body: String,
openTarget: String? = null
) {
// Popups are shown only while the app is in the background.
if (!appInBackground) {
return
}
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
val hasNotificationPermission = ActivityCompat.checkSelfPermission(
this,
Manifest.permission.POST_NOTIFICATIONS
) == PackageManager.PERMISSION_GRANTED
if (!hasNotificationPermission) {
return
}
}
// The body keeps its IRC colours and styles through buildNotificationStyledText.
val styledBody = buildNotificationStyledText(body)
val notification = NotificationCompat.Builder(this, notificationChannelId)
.setSmallIcon(R.drawable.ic_launcher_foreground)
.setContentTitle(title)
.setContentText(styledBody)
.setStyle(NotificationCompat.BigTextStyle().bigText(styledBody))
.setPriority(NotificationCompat.PRIORITY_HIGH)
.setAutoCancel(true)
.setContentIntent(createOpenAppPendingIntent(openTarget))
.build()
// Each popup takes the next id, so earlier popups stay.
NotificationManagerCompat.from(this)
.notify(notificationCounter++, notification)
}
private fun vibratePhone() {
try {
// Android S and later use VibratorManager; older versions use the deprecated vibrator service.
val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
val vibratorManager =
getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
vibratorManager.defaultVibrator
} else {
@Suppress("DEPRECATION")
getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
}
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
// 500 ms at the default amplitude; any error is ignored.
vibrator.vibrate(
VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
)
} else {
@Suppress("DEPRECATION")
vibrator.vibrate(500)
}
} catch (_: Exception) {
}
}
private fun removeTargetWindow(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
if (isStatusTarget(cleanTarget)) return
// Runs on the UI thread; channels are removed from the joined list, nicks from the private list.
runOnUiThread {
val currentActiveTarget = getCurrentActiveTarget()
val wasActiveTarget = ircEquals(currentActiveTarget, cleanTarget)
if (isChannelTarget(cleanTarget)) {
VayBeIRCRuntimeStore.removeJoinedTarget(cleanTarget)
} else {
VayBeIRCRuntimeStore.removePrivateTarget(cleanTarget)
}
syncLocalTargetsFromRuntimeStore()
// The closed target leaves the history and, if saved, the last active target is reset to Status.
targetHistory.removeAll { ircEquals(it, cleanTarget) }
clearSavedLastActiveTargetIfMatches(cleanTarget)
// Only when the closed window was active is a new window chosen.
val nextTarget = if (wasActiveTarget) {
findPreviousActiveTargetAfterClose(cleanTarget)
} else {
currentActiveTarget
}
if (wasActiveTarget) {
setActiveTarget(nextTarget)
}
}
}
private fun closeOrPartTarget(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
if (isStatusTarget(cleanTarget)) return
// While connected a channel is only parted, and its window is not removed here; without a
// connection the window is removed at once.
if (isChannelTarget(cleanTarget)) {
val joinedChannel = findExistingJoinedChannel(cleanTarget) ?: cleanTarget
if (VayBeIRCRuntimeStore.state.value.connectionAlive) {
val partMessage = getConfiguredPartMessage()
val partCommand = if (partMessage.isNotBlank()) {
"PART $joinedChannel :$partMessage"
} else {
"PART $joinedChannel"
}
markServerMessageSent()
sendRawToVayBeIRCService(partCommand)
} else {
removeTargetWindow(joinedChannel)
}
} else {
// A private window is closed through the service using its open spelling.
val pmTarget = findExistingPrivateTarget(cleanTarget) ?: cleanTarget
sendPrivateTargetClosedToService(pmTarget)
}
}
private fun sendRadioToggleToService() {
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.RADIO_TOGGLE"
}
ContextCompat.startForegroundService(this, intent)
}
private fun toggleRadioPlayback() {
// Radio playback lives in the service; this only sends the toggle.
sendRadioToggleToService()
}
private fun markChatSessionOpened(value: Boolean) {
// Persists whether a chat session is open; onCreate reads it to choose between login and chat.
getSharedPreferences("vaybeirc_ui_state", Context.MODE_PRIVATE)
.edit()
.putBoolean("chat_session_opened", value)
.apply()
}
private fun wasChatSessionOpened(): Boolean {
return getSharedPreferences("vaybeirc_ui_state", Context.MODE_PRIVATE)
.getBoolean("chat_session_opened", false)
}
private fun getConfiguredPartMessage(): String {
// Blank settings fall back to the default part or quit text.
return appSettingsState.value.partMessage.trim()
.ifBlank { DEFAULT_PART_MESSAGE }
}
private fun getConfiguredQuitMessage(): String {
return appSettingsState.value.quitMessage.trim()
.ifBlank { DEFAULT_QUIT_MESSAGE }
}
private fun disconnectVayBeIRCService(
quitMessage: String
) {
// A last fallback when even the given reason is blank.
val finalQuitMessage = quitMessage.trim().ifBlank { "VayBeIRC disconnected" }
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.DISCONNECT"
putExtra("extra_disconnect_reason", finalQuitMessage)
}
ContextCompat.startForegroundService(this, intent)
}
private fun disconnectFromServer() {
// The local state is cleared at once, then the service is told and the notification changes.
connectionAliveState.value = false
updatePingText("-")
disconnectVayBeIRCService(getConfiguredQuitMessage())
updateVayBeForegroundService(VayBeIRCAppConfig.notificationDisconnectedText)
}
private fun exitAppAfterConfirm() {
// The flag is set first so nothing below starts the foreground service again.
appExiting = true
connectionAliveState.value = false
updatePingText("-")
markChatSessionOpened(false)
// Full exit: clears the local runtime state, stops the foreground service
// and removes the app task.
clearLocalRuntimeForFullExit()
// Clears every notification of the app; errors are ignored.
try {
NotificationManagerCompat.from(this).cancelAll()
} catch (_: Exception) {
}
stopVayBeForegroundService()
// Ends the activity and removes it from recent apps.
finishAndRemoveTask()
}
private fun prepareReconnectWithoutClearingWindows(currentNick: String) {
// Reconnect keeps the UI/runtime target list intact.
// Resets only connection/login state; does not close the service or clear local targets.
nickServIdentifySent = false
nickServIdentifySentAtMillis = 0L
debugState.value = "CONNECTING"
connectionAliveState.value = false
updatePingText("Ölçülüyor...")
VayBeIRCRuntimeStore.setCurrentNick(currentNick)
}
private fun saveLastActiveTarget(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
val runtime = VayBeIRCRuntimeStore.state.value
// The status window is only remembered while no channel or private window is open.
val hasBackgroundWork = runtime.joinedTargets.isNotEmpty() || runtime.privateTargets.isNotEmpty()
// The status window is only remembered while no channel or private window is open.
if (isStatusTarget(cleanTarget) && hasBackgroundWork) {
return
}
if (!isStatusTarget(cleanTarget)) {
// Other windows must be open in the store to be saved.
val isKnownTarget = if (isChannelTarget(cleanTarget)) {
runtime.joinedTargets.any { ircEquals(it, cleanTarget) }
} else {
runtime.privateTargets.any { ircEquals(it, cleanTarget) }
}
if (!isKnownTarget) {
return
}
}
getSharedPreferences("vaybeirc_runtime_prefs", Context.MODE_PRIVATE)
.edit()
.putString(lastActiveTargetPreferenceKey, cleanTarget)
.apply()
}
private fun restoreLastActiveTargetAfterResume() {
val saved = getSavedLastActiveTarget()
// Only a saved non-status window is restored.
if (saved.isBlank() || isStatusTarget(saved)) {
return
}
val runtime = VayBeIRCRuntimeStore.state.value
val currentActiveTarget = runtime.activeTarget.trim()
// A valid non-status window that is already active is kept.
if (currentActiveTarget.isNotBlank() &&
!isStatusTarget(currentActiveTarget) &&
runtime.targets.any { ircEquals(it, currentActiveTarget) }
) {
return
}
// The saved window is restored only if it still exists; the mirrors and history are refreshed with
// it.
if (runtime.targets.any { ircEquals(it, saved) }) {
runOnUiThread {
joinedTargets.clear()
joinedTargets.addAll(runtime.joinedTargets)
privateTargets.clear()
privateTargets.addAll(runtime.privateTargets)
activeTarget.value = saved
targetHistory.removeAll { ircEquals(it, saved) }
targetHistory.add(saved)
}
}
}
private fun clearSavedLastActiveTargetIfMatches(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
// Resets the saved window to Status only when it was the closed one.
if (ircEquals(getSavedLastActiveTarget(), cleanTarget)) {
getSharedPreferences("vaybeirc_runtime_prefs", Context.MODE_PRIVATE)
.edit()
.putString(lastActiveTargetPreferenceKey, statusTarget)
.apply()
}
}
private fun sendTempBlockNickToVayBeIRCService(nick: String) {
val cleanNick = nick.trim()
if (cleanNick.isBlank()) return
// startForegroundService, as for all other service commands.
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.TEMP_BLOCK_NICK"
putExtra("extra_irc_nick", cleanNick)
}
ContextCompat.startForegroundService(this, intent)
}

    private fun sendTempUnblockNickToVayBeIRCService(nick: String) {
        val safeNick = nick.trim()

        if (safeNick.isBlank()) return

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.TEMP_UNBLOCK_NICK"
            putExtra("extra_irc_nick", safeNick)
        }

        ContextCompat.startForegroundService(this, intent)
    }

    private fun sendRawToVayBeIRCService(command: String, trackNamesInStatus: Boolean = true) {
        // Lines are trimmed and blank ones dropped, so empty lines never reach the service.
        val safeRawLine = command.trim()

        if (safeRawLine.isBlank()) return

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.SEND_RAW"
            putExtra("extra_raw_line", safeRawLine)
            // Tells the service whether NAMES replies from this line should be shown in Status;
            // defaults to true.
            putExtra("com.seltenia.vaybeirc.extra.RAW_TRACK_NAMES_IN_STATUS", trackNamesInStatus)
        }

        ContextCompat.startForegroundService(this, intent)
    }

    private fun sendHopToVayBeIRCService(channel: String) {
        val safeChannel = channel.trim()

        // Hop is sent only for names starting with "#".
        if (safeChannel.isNotBlank() && safeChannel.startsWith("#")) {
            val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
                action = "com.seltenia.vaybeirc.action.IRC_HOP"
                putExtra("com.seltenia.vaybeirc.extra.IRC_HOP_CHANNEL", safeChannel)
            }

            ContextCompat.startForegroundService(this, intent)
        }
    }

    private fun sendDurtToVayBeIRCService(targetNick: String) {
        val safeTargetNick = targetNick.trim()

        // Blank nicks are dropped; the service checks whether the send is allowed.
        if (safeTargetNick.isBlank()) return

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.IRC_SEND_DURT"
            putExtra("com.seltenia.vaybeirc.extra.IRC_DURT_TARGET_NICK", safeTargetNick)
        }

        ContextCompat.startForegroundService(this, intent)
    }

    private fun handleServiceInitialNickRejected(intent: Intent) {
        val rejectedNick = intent.getStringExtra("com.seltenia.vaybeirc.extra.IRC_REJECTED_NICK").orEmpty()

        // Runs on the UI thread: the input is cleared and the dialog shown.
        runOnUiThread {
            initialNickRetryRejectedNick.value = rejectedNick
            initialNickRetryInput.value = ""
            showInitialNickRetryDialog.value = true
        }
    }

    private fun retryInitialConnectWithNewNick(newNick: String) {
        val safeNick = newNick.trim()

        // A blank nick does nothing and the dialog stays open.
        if (safeNick.isBlank()) return

        showInitialNickRetryDialog.value = false
        initialNickRetryRejectedNick.value = ""
        initialNickRetryInput.value = ""

        // Both nick and alternative nick become the new nick, and the retry is a fresh connect.
        val retryForm = sanitizeLoginForm(loginFormState.value).copy(
            nick = safeNick,
            alternativeNick = safeNick
        )

        connectWithLoginForm(
            form = retryForm,
            resetRuntime = true,
            reconnectFromExistingWindows = false
        )
    }

    private fun cancelInitialNickRetryAndReturnToLogin() {
        showInitialNickRetryDialog.value = false
        initialNickRetryRejectedNick.value = ""
        initialNickRetryInput.value = ""

        // Clears state locally and in the store, disconnects with a fixed reason and shows the
        // login form again with the saved data.
        connectionAliveState.value = false
        updatePingText("-")

        disconnectVayBeIRCService("Nick alınamadı")

        VayBeIRCRuntimeStore.setConnectionAlive(false)
        VayBeIRCRuntimeStore.setDebugState("DISCONNECTED")
        VayBeIRCRuntimeStore.setPingText("-")

        markChatSessionOpened(false)
        reloadLoginFormFromSavedUserInfo()

        showLoginScreenState.value = true
        updateVayBeForegroundService(VayBeIRCAppConfig.notificationWaitingText)
    }

    private fun handleServiceIRCDurtSendResult(intent: Intent) {
        val targetNick = intent
            .getStringExtra("com.seltenia.vaybeirc.extra.IRC_DURT_TARGET_NICK")
            .orEmpty()

        val sendAllowed = intent.getBooleanExtra(
            "com.seltenia.vaybeirc.extra.IRC_DURT_SEND_ALLOWED",
            false
        )

        val remainingSeconds = intent.getLongExtra(
            "com.seltenia.vaybeirc.extra.IRC_DURT_SEND_REMAINING_SECONDS",
            0L
        )

        val reason = intent
            .getStringExtra("com.seltenia.vaybeirc.extra.IRC_DURT_SEND_REASON")
            .orEmpty()

        // An allowed send shows "-> *nick* dürtüldü :)" in the active window and plays the full
        // effect.
        if (sendAllowed) {
            addOutgoingCommandLine(
                target = getCurrentActiveTarget(),
                receiver = targetNick,
                message = "dürtüldü :)",
                colorCode = "02",
                timestampColor = 0xFF00007F.toInt()
            )

            triggerDurtEffect()
            return
        }

        // A refusal shows a wait message: "same_nick" names the nick, "global" is the shared
        // limit, any other reason shows a general failure.
        val message = when (reason) {
            "same_nick" -> {
                "\u000302*\u0002 $targetNick \u0002nickini tekrar dürtebilmek için $remainingSeconds saniye beklemelisiniz.\u000F"
            }

            "global" -> {
                "\u000302* /dürt komutunu tekrar kullanabilmek için $remainingSeconds saniye beklemelisiniz.\u000F"
            }

            else -> {
                "\u000302* Dürtme işlemi başarısız oldu.\u000F"
            }
        }

        addDebugMessage(
            message = message,
            target = getCurrentActiveTarget(),
            colorizeTimestamp = true,
            timestampColor = 0xFF00007F.toInt()
        )
    }

    private fun handleServiceIRCDurtEffect(intent: Intent) {
        intent.getStringExtra("com.seltenia.vaybeirc.extra.IRC_DURT_FROM_NICK")

        // Only the visual tick runs for a received DURT; sound and vibration are not played here.
        triggerDurtVisualEffect()
    }

    private fun shouldShowIRCPopupNotification(): Boolean {
        if (appExiting) {
            return false
        }

        // Popups only when not exiting and not in the foreground.
        if (!appInForeground) {
            return true
        }

        return false
    }

    private fun clearLocalRuntimeForFullExit() {
        // Clears the local mirrors and history and resets the store with the login nick or
        // DEFAULT_NICK.
        joinedTargets.clear()
        privateTargets.clear()
        targetHistory.clear()
        activeTarget.value = statusTarget

        debugState.value = "DISCONNECTED"
        connectionAliveState.value = false

        updatePingText("-")

        val baseNick = loginFormState.value.nick.ifBlank {
            DEFAULT_NICK
        }

        VayBeIRCRuntimeStore.resetForFreshRuntime(
            baseNick = baseNick
        )
        VayBeIRCRuntimeStore.setActiveTarget(statusTarget)
        VayBeIRCRuntimeStore.setDebugState("DISCONNECTED")
        VayBeIRCRuntimeStore.setConnectionAlive(false)
    }

    private fun syncConnectionStateFromRuntimeStore() {
        val runtimeState = VayBeIRCRuntimeStore.state.value

        // These two are set on the calling thread; the list and active window updates below run on
        // the UI thread.
        connectionAliveState.value = runtimeState.connectionAlive
        debugState.value = runtimeState.debugState

        runOnUiThread {
            joinedTargets.clear()
            joinedTargets.addAll(runtimeState.joinedTargets)

            privateTargets.clear()
            privateTargets.addAll(runtimeState.privateTargets)

            val incomingActiveTarget = runtimeState.activeTarget.trim()
            val savedLastActiveTarget = getSavedLastActiveTarget()

            val savedTargetExists = runtimeState.targets.any {
                ircEquals(it, savedLastActiveTarget)
            }

            val incomingTargetExists = runtimeState.targets.any {
                ircEquals(it, incomingActiveTarget)
            }

            // A usable incoming target wins; otherwise fall back to the saved one, then to status.
            val safeActiveTarget = when {
                incomingActiveTarget.isNotBlank() &&
                        !isStatusTarget(incomingActiveTarget) &&
                        incomingTargetExists -> {
                    incomingActiveTarget
                }

                savedLastActiveTarget.isNotBlank() &&
                        !isStatusTarget(savedLastActiveTarget) &&
                        savedTargetExists -> {
                    savedLastActiveTarget
                }

                incomingActiveTarget.isBlank() || !incomingTargetExists -> {
                    statusTarget
                }

                else -> {
                    incomingActiveTarget
                }
            }

            activeTarget.value = safeActiveTarget
        }

        val safePingText = when {
            // A live connection with no ping value shows the measuring text; a blank value
            // otherwise shows "-".
            runtimeState.connectionAlive && (
                    runtimeState.pingText.isBlank() ||
                            runtimeState.pingText == "-"
                    ) -> "Ölçülüyor..."

            runtimeState.pingText.isBlank() -> {
                "-"
            }

            else -> runtimeState.pingText
        }

        updatePingText(safePingText)
    }

    override fun onStart() {
        super.onStart()

        // Marks the app visible and tells the service so it can stop popups.
        appInForeground = true
        appInBackground = false

        updateVayBeIRCServiceAppVisibility(true)

        val serviceUiEventFilter = IntentFilter().apply {
            addAction("com.seltenia.vaybeirc.action.IRC_INITIAL_NICK_REJECTED")
            addAction("com.seltenia.vaybeirc.action.IRC_DURT_EFFECT")
            addAction("com.seltenia.vaybeirc.action.IRC_DURT_SEND_RESULT")
        }

        // Not exported, so only the app's own broadcasts arrive; the filter lists the three
        // actions the receiver handles.
        ContextCompat.registerReceiver(
            this,
            serviceIRCUIEventReceiver,
            serviceUiEventFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        syncConnectionStateFromRuntimeStore()
    }

    override fun onStop() {
        // The active window is saved before the flags change.
        saveLastActiveTarget(getCurrentActiveTarget())

        appInForeground = false
        appInBackground = true

        updateVayBeIRCServiceAppVisibility(false)

        // Stops the resume resync so it does not run while the app is hidden.
        resumeRefreshJob?.cancel()
        resumeRefreshJob = null

        try {
            // Unregistering a receiver that is not registered throws; the exception is ignored.
            unregisterReceiver(serviceIRCUIEventReceiver)
        } catch (e: Exception) {
            // The receiver may not be registered.
        }

        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        appInForeground = true
        appInBackground = false

        // Syncs at once, then again through the staged job below.
        syncConnectionStateFromRuntimeStore()

        runOnUiThread {
            syncLocalTargetsFromRuntimeStore()
        }

        if (!appExiting) {
            // A live connection shows the connected text; otherwise the last sent text is shown
            // again.
            val resumeText = if (
                VayBeIRCRuntimeStore.state.value.connectionAlive
            ) {
                VayBeIRCAppConfig.notificationConnectedText
            } else {
                lastPersistentStatusText
            }

            updateVayBeForegroundService(resumeText)
        }

        resumeRefreshJob?.cancel()
        // Requests a ping, then resyncs at about 150, 900 and 2400 ms after launch, each time
        // sending NAMES again for every joined channel.
        resumeRefreshJob = ircScope.launch {
            requestServiceIRCPingNow()

            delay(150L)

            syncConnectionStateFromRuntimeStore()
            restoreLastActiveTargetAfterResume()
            refreshJoinedChannelsAfterResume()

            delay(750L)

            syncConnectionStateFromRuntimeStore()
            refreshJoinedChannelsAfterResume()

            delay(1500L)

            syncConnectionStateFromRuntimeStore()
            refreshJoinedChannelsAfterResume()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // setIntent keeps getIntent returning the latest intent.
        setIntent(intent)

        appInForeground = true
        appInBackground = false

        // The radio button intent only toggles the radio and opens no window.
        if (intent.action == "com.seltenia.vaybeirc.action.RADIO_TOGGLE") {
            sendRadioToggleToService()
            return
        }

        handleNotificationOpenIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == notificationPermissionRequestCode) {
            // Granted only when the first result is PERMISSION_GRANTED; the service is started
            // again so its notification can show.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (granted) {
                val resumeText = if (
                    VayBeIRCRuntimeStore.state.value.connectionAlive
                ) {
                    VayBeIRCAppConfig.notificationConnectedText
                } else {
                    VayBeIRCAppConfig.notificationWaitingText
                }

                startVayBeForegroundService(resumeText)
            }
        }
    }

    override fun onDestroy() {
        // A rotation or other config change leaves the notifications alone.
        if (isChangingConfigurations) {
            super.onDestroy()
            return
        }

        // On a full exit the ongoing and all other notifications are cleared.
        if (appExiting) {
            try {
                NotificationManagerCompat.from(this).cancel(persistentNotificationId)
                NotificationManagerCompat.from(this).cancelAll()
            } catch (e: Exception) {
                // Notifications could not be cleared.
            }
        }

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In the chat the volume keys step through sent messages and are consumed; on the login
        // form they keep their normal use.
        if (!showLoginScreenState.value) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    recallPreviousMessageTickState.value += 1
                    return true
                }

                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    recallNextMessageTickState.value += 1
                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }
}

// IRC case-folding ([]\^ are the upper case of {}|~) and channel names, shared by the activity,
// the store and the service.
internal fun isChannelTarget(target: String): Boolean {
    // The four channel prefix characters are checked after trimming; "#a", "&a", "+a" and "!a" all
    // count.
    val cleanTarget = target.trim()

    return cleanTarget.startsWith("#") ||
        cleanTarget.startsWith("&") ||
        cleanTarget.startsWith("+") ||
        cleanTarget.startsWith("!")
}

internal fun ircCaseFold(value: String?): String {
    if (value.isNullOrBlank()) return ""
    // Lowercases, then maps [ ] \ ^ to { } | ~; "Nick[A]" gives "nick{a}", and null or blank gives
    // "".
    return value
        .lowercase()
        .map { char ->
            when (char) {
                '[' -> '{'
                ']' -> '}'
                '\\' -> '|'
                '^' -> '~'
                else -> char
            }
        }
        .joinToString("")
}

internal fun ircEquals(first: String, second: String): Boolean {
    // Two names are equal after folding; "Joe[1]" equals "joe{1}".
    return ircCaseFold(first) == ircCaseFold(second)
}
