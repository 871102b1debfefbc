package com.seltenia.vaybeirc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seltenia.vaybeirc.ui.theme.VayBeIRCTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class MainActivity : ComponentActivity() {

    private val statusTarget = "Status"
    /**
     * SupervisorJob keeps one failed IRC coroutine from cancelling its siblings, and
     * Dispatchers.IO keeps blocking socket work off the main thread.
     */
    private val ircScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val debugState = mutableStateOf("DISCONNECTED")
    private val activeTarget = mutableStateOf(statusTarget)
    /**
     * Snapshot lists are passed directly to the channel bar, so adding or removing a target
     * recomposes it.
     */
    private val joinedTargets = mutableStateListOf<String>()
    private val privateTargets = mutableStateListOf<String>()

    /**
     * This is a plain list, not snapshot state, so changing it never triggers recomposition by
     * itself.
     */
    private val targetHistory = mutableListOf<String>()

    /**
     * Starts at creation time rather than 0, so the first send is measured from when the activity
     * was created.
     */
    private var lastServerMessageSentMillis = System.currentTimeMillis()
    private var resumeRefreshJob: Job? = null
    private var appInForeground = false
    private var appExiting = false
    private var nickServIdentifySent = false
    private var nickServIdentifySentAtMillis = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    private val notificationChannelId = "vaybeirc_messages"
    private var notificationCounter = 1907
    private var appInBackground = true

    private val persistentNotificationId = 1001
    private val persistentNotificationChannelId = "vaybeirc_connection"
    private val notificationOpenTargetExtra = "vaybeirc_open_target"
    private val notificationPermissionRequestCode = 2001

    private var lastPersistentStatusText = "Bağlantı hazır..."

    private val pingTextState = mutableStateOf("Ölçülüyor...")
    /**
     * Only the change matters here, not the number. Each increment, from the top bar or the
     * message list, signals one more durt shake.
     */
    private val durtShakeTick = mutableStateOf(0)
    private val connectionAliveState = mutableStateOf(false)

    /**
     * Tick counters work the same way: consumers react to each change, not to the value.
     */
    private val recallNextMessageTickState = mutableStateOf(0)
    private val recallPreviousMessageTickState = mutableStateOf(0)
    private val radioToggleNotificationAction = "com.seltenia.vaybeirc.RADIO_TOGGLE"

    private val showLoginScreenState = mutableStateOf(true)
    private val loginFormState = mutableStateOf(IRCLoginForm())
    private val loginErrorState = mutableStateOf<String?>(null)

    private val lastActiveTargetPreferenceKey = "vaybeirc_last_active_target"

    private val showInitialNickRetryDialog = mutableStateOf(false)
    private val initialNickRetryRejectedNick = mutableStateOf("")
    private val initialNickRetryInput = mutableStateOf("")

    private val appSettingsState = mutableStateOf(AppSettings())

    // Dispatches UI events broadcast by the IRC service to their handlers
    private val serviceIRCUIEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored. Actions not listed below fall through the when without any
            // effect.
            if (intent == null) return
            when (intent.action) {
                "com.seltenia.vaybeirc.action.IRC_INITIAL_NICK_REJECTED" -> handleServiceInitialNickRejected(intent)
                "com.seltenia.vaybeirc.action.IRC_DURT_EFFECT" -> handleServiceIRCDurtEffect(intent)
                "com.seltenia.vaybeirc.action.IRC_DURT_SEND_RESULT" -> handleServiceIRCDurtSendResult(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws edge to edge behind the system bars. With zero Scaffold insets, each child
        // has to handle insets itself, as the chat column does with imePadding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0
        // false gives light status bar icons, which suit the dark background.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false

        // Restores the target from the shared runtime store. A blank value falls back to the
        // status target.
        activeTarget.value = VayBeIRCRuntimeStore.state.value.activeTarget.ifBlank {
            statusTarget
        }

        createNotificationChannel()
        createPersistentNotificationChannel()

        loginFormState.value = loadSavedLoginForm()
        appSettingsState.value = loadAppSettings()

        // The login screen is skipped only when a chat session was opened before and the runtime
        // can still be restored. If either check fails, the user logs in again.
        showLoginScreenState.value =
            !(wasChatSessionOpened() && hasRestorableChatRuntime())

        requestNotificationPermissionIfNeeded()

        // The service text depends on the screen: "ready" before login, "disconnected" when
        // resuming a chat whose connection is not yet back.
        startVayBeForegroundService(
            if (showLoginScreenState.value) {
                "Bağlantı hazır..."
            } else {
                "Bağlantı kesildi"
            }
        )

        // A second attempt 700 ms later with the same status text. It is skipped if the activity
        // is exiting or the runtime store already reports a live connection by then.
        mainHandler.postDelayed({
            if (!appExiting && !VayBeIRCRuntimeStore.state.value.connectionAlive) {
                startVayBeForegroundService(
                    if (showLoginScreenState.value) {
                        "Bağlantı hazır..."
                    } else {
                        "Bağlantı kesildi"
                    }
                )
            }
        }, 700)

        setContent {
            VayBeIRCTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = VayBeIRCColors.Background,
                    contentWindowInsets = WindowInsets(0.dp),
                    topBar = {
                        if (showLoginScreenState.value) {
                            IRCLoginTopBar()
                        } else {
                            Column {
                                VayBeIRCTopBar(
                                    debugState = debugState.value,
                                    connectionAlive = connectionAliveState.value,
                                    pingTextMs = pingTextState.value,
                                    connectedChannel = activeTarget.value,
                                    clockText = currentTimeText(),
                                    onDurtClick = {
                                        durtShakeTick.value++
                                    }
                                )

                                VayBeIRCOpenChannelsBar(
                                    joinedTargets = joinedTargets,
                                    activeTarget = activeTarget.value,
                                    onTargetClick = { target ->
                                        switchTarget(target = target)
                                    },
                                    statusTarget = statusTarget
                                )
                            }
                        }
                    },
                    bottomBar = {
                        if (!showLoginScreenState.value) {
                            VayBeIRCComposerBar(
                                ircScope = ircScope,
                                targetHistory = targetHistory,
                                activeTarget = activeTarget.value,
                                connectionAlive = connectionAliveState.value,
                                lastServerMessageSentMillis = {
                                    lastServerMessageSentMillis
                                },
                                setLastServerMessageSentMillis = {
                                    lastServerMessageSentMillis = it
                                },
                                recallNextMessageTick = recallNextMessageTickState.value,
                                recallPreviousMessageTick = recallPreviousMessageTickState.value,
                                durtShakeTick = durtShakeTick.value,
                                activity = this@MainActivity
                            )
                        }
                    }
                ) { innerPadding ->
                    var showStateLoginScreen by showLoginScreenState

                    if (showStateLoginScreen) {
                        // Connecting saves the form and marks the session opened before hiding the
                        // login screen. Both the delegated local and the backing state point to
                        // the same value.
                        IRCLoginScreen(
                            connectionAlive = connectionAliveState.value,
                            activity = this@MainActivity,
                            appSettingsState = appSettingsState.value,
                            statusText = debugState.value,
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize()
                                .background(Color(0xFF31303C)),
                            initialForm = loginFormState.value,
                            errorText = loginErrorState.value,
                            onSettingsChange = { settings ->
                                appSettingsState.value = settings
                                saveAppSettings(settings)
                            },
                            onStatusTextChange = { status ->
                                updateDebug(status)
                            },
                            onConnectClick = { form ->
                                loginErrorState.value = null
                                loginFormState.value = form
                                saveLoginForm(form)
                                markChatSessionOpened()
                                connectUsingForm(form)
                                showStateLoginScreen = false
                                showLoginScreenState.value = false
                            }
                        )
                    } else {
                        // These remember calls sit inside the else branch, so their state is
                        // discarded whenever the login screen is shown and starts fresh when chat
                        // comes back.
                        var showMembersPanel by remember { mutableStateOf(false) }
                        var initialMessages by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }

                        val navController = rememberNavController()

                        NavHost(
                            navController = navController,
                            startDestination = "chat"
                        ) {
                            composable("chat") {
                                Column(
                                    modifier = Modifier
                                        .padding(innerPadding)
                                        .fillMaxSize()
                                        .imePadding()
                                ) {
                                    MessageList(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .weight(1f),
                                        activeTarget = activeTarget.value,
                                        connectionAlive = connectionAliveState.value,
                                        appSettings = appSettingsState.value,
                                        username = loginFormState.value.username,
                                        onRequestDurtAnimation = {
                                            durtShakeTick.value++
                                        },
                                        onOpenUserMenu = { nick ->
                                            switchPrivateFromMember(
                                                target = nick,
                                                initialMessages = initialMessages
                                            )
                                            initialMessages = emptyList()
                                            navController.navigate("chat") {
                                                // Navigating to "chat" from "chat" would otherwise
                                                // push a duplicate entry onto the back stack.
                                                launchSingleTop = true
                                            }
                                        },
                                        onOpenPrivateProfile = { nick ->
                                            initialMessages = emptyList()
                                            navController.navigate("profile")
                                        },
                                        onRequestMemberPanelClose = {
                                            showMembersPanel = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after the restored target and login state are set above, so anything it changes is
        // not overwritten by them.
        handleNotificationOpenIntent(intent)
    }

}
