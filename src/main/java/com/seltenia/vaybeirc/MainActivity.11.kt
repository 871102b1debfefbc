package com.seltenia.vaybeirc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val statusTarget = VayBeConstants.STATUS_TARGET

    /**
     * Because of SupervisorJob, one failing child does not cancel the other jobs launched here.
     */
    private val ircScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Routes service UI broadcasts registered in onStart to their handlers.
    private val serviceIRCUIEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent carries no action, so it is ignored.
            intent ?: return

            when (intent.action) {
                "com.seltenia.vaybeirc.action.IRC_INITIAL_NICK_REJECTED" -> handleServiceInitialNickRejected(intent)
                "com.seltenia.vaybeirc.action.IRC_DURT_EFFECT" -> handleServiceIRCDurtEffect(intent)
                "com.seltenia.vaybeirc.action.IRC_DURT_SEND_RESULT" -> handleServiceIRCDurtSendResult(intent)
            }
        }
    }

    private val debugState = mutableStateOf("DISCONNECTED")
    private val joinedTargets = mutableStateListOf<String>()
    private val privateTargets = mutableStateListOf<String>()
    private val activeTarget = mutableStateOf(VayBeConstants.STATUS_TARGET)
    /**
     * This list is not observable state, so changes to it do not trigger recomposition.
     */
    private val targetHistory = mutableListOf<String>()
    /**
     * This is a press counter, and only its changes matter, not its value.
     */
    private val recallNextMessageTickState = mutableStateOf(0)

    private var appInForeground = false
    private var appInBackground = false
    private var appExiting = false

    private val persistentNotificationId = 4242

    /**
     * This code must match the check in onRequestPermissionsResult.
     */
    private val notificationPermissionRequestCode = 11001

    private var lastPersistentStatusText = "Bağlantı hazır..."

    private var resumeRefreshJob: Job? = null

    private val connectionAliveState = mutableStateOf(false)
    private val recallPreviousMessageTickState = mutableStateOf(0)
    internal val showLoginScreenState = mutableStateOf(true)
    private val loginFormState = mutableStateOf(IRCLoginForm())
    private val showInitialNickRetryDialog = mutableStateOf(false)
    private val initialNickRetryRejectedNick = mutableStateOf("")
    private val initialNickRetryInput = mutableStateOf("")

    private fun sendTempUnblockNickToVayBeIRCService(nick: String) {
        val safeNick = nick.trim()

        if (safeNick.isBlank()) return

        // startForegroundService lets the service be started even when it is not running. Blank
        // nicks never reach the service.
        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.TEMP_UNBLOCK_NICK"
            putExtra("extra_irc_nick", safeNick)
        }

        ContextCompat.startForegroundService(this, intent)
    }

    private fun sendRawToVayBeIRCService(rawLine: String, trackNamesInStatus: Boolean = true) {
        val safeRawLine = rawLine.trim()

        if (safeRawLine.isBlank()) return

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.SEND_RAW"
            putExtra("extra_raw_line", safeRawLine)
            putExtra("com.seltenia.vaybeirc.extra.RAW_TRACK_NAMES_IN_STATUS", trackNamesInStatus)
        }

        ContextCompat.startForegroundService(this, intent)
    }

    private fun sendHopToVayBeIRCService(channel: String) {
        val safeChannel = channel.trim()

        // Only names starting with "#" are sent, and other input is dropped without feedback.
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

        if (safeTargetNick.isBlank()) return

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.IRC_SEND_DURT"
            putExtra("com.seltenia.vaybeirc.extra.IRC_DURT_TARGET_NICK", safeTargetNick)
        }

        ContextCompat.startForegroundService(this, intent)
    }

    private fun handleServiceInitialNickRejected(intent: Intent) {
        val rejectedNick = intent.getStringExtra("com.seltenia.vaybeirc.extra.IRC_REJECTED_NICK").orEmpty()

        runOnUiThread {
            initialNickRetryRejectedNick.value = rejectedNick
            initialNickRetryInput.value = ""
            showInitialNickRetryDialog.value = true
        }
    }

    private fun retryInitialConnectWithNewNick(newNick: String) {
        val safeNick = newNick.trim()

        if (safeNick.isBlank()) return

        showInitialNickRetryDialog.value = false
        initialNickRetryRejectedNick.value = ""
        initialNickRetryInput.value = ""

        // Nick and altNick are both set to the new nick, so the retry cannot fall back to an
        // alternate taken from the rejected form.
        val retryForm = sanitizeLoginForm(loginFormState.value).copy(
            nick = safeNick,
            altNick = safeNick
        )

        connectWithLoginForm(
            form = retryForm,
            resetRuntime = true,
            reconnectFromExistingWindows = false
        )
    }

    /**
     * The dialog state is cleared before disconnecting, and the runtime store is reset before the
     * login screen is shown again.
     */
    private fun cancelInitialNickRetryAndReturnToLogin() {
        showInitialNickRetryDialog.value = false
        initialNickRetryRejectedNick.value = ""
        initialNickRetryInput.value = ""

        connectionAliveState.value = false
        updatePingText("-")

        disconnectVayBeIRCService("Nick alınamadı")

        VayBeIRCRuntimeStore.setConnectionAlive(false)
        VayBeIRCRuntimeStore.setDebugState("DISCONNECTED")
        VayBeIRCRuntimeStore.setPingText("-")

        markChatSessionOpened(false)
        reloadLoginFormFromSavedUserInfo()

        showLoginScreenState.value = true
        updateVayBeForegroundService("Bağlantı hazır...")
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

        // On success only the outgoing line and the effect are shown, and no cooldown text is
        // added.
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

        // A missing reason extra reads as empty and gets the generic failure text. A missing
        // remaining time reads as 0.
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
            text = message,
            target = getCurrentActiveTarget(),
            isIRCColored = true,
            color = 0xFF00007F.toInt()
        )
    }

    private fun handleServiceIRCDurtEffect(intent: Intent) {
        intent.getStringExtra("com.seltenia.vaybeirc.extra.IRC_DURT_FROM_NICK")

        triggerDurtVisualEffect()
    }

    private fun shouldShowIRCPopupNotification(): Boolean {
        // Popups are suppressed while exiting and while the activity is in the foreground.
        if (appExiting) {
            return false
        }

        if (!appInForeground) {
            return true
        }

        return false
    }

    private fun clearLocalRuntimeForFullExit() {
        joinedTargets.clear()
        privateTargets.clear()
        targetHistory.clear()
        activeTarget.value = statusTarget

        debugState.value = "DISCONNECTED"
        connectionAliveState.value = false

        updatePingText("-")

        // A blank nick falls back to "VayBeUser" so the fresh runtime always gets a non-blank base
        // nick.
        val baseNick = loginFormState.value.nick.ifBlank {
            "VayBeUser"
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

        connectionAliveState.value = runtimeState.connectionAlive
        debugState.value = runtimeState.debugState

        // Connection flags above are written right away. The list copies and the active target
        // choice are posted to the UI thread, so they can land after this method returns.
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

                // This branch is reached when no usable non-status target was found. If the
                // incoming target is blank or not in the known targets, status is used. For
                // example, incoming "#a" missing and saved "#b" present gives "#b", but with "#b"
                // missing too it gives status.
                incomingActiveTarget.isBlank() || !incomingTargetExists -> {
                    statusTarget
                }

                else -> {
                    incomingActiveTarget
                }
            }

            activeTarget.value = safeActiveTarget
        }

        // Ping text rules. While connected, a blank or "-" value shows "Ölçülüyor..." until a real
        // value arrives. While disconnected, blank becomes "-". Any other value is shown as is.
        val safePingText = when {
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

        appInForeground = true
        appInBackground = false

        updateVayBeIRCServiceAppVisibility(true)

        val serviceUiEventFilter = IntentFilter().apply {
            addAction("com.seltenia.vaybeirc.action.IRC_INITIAL_NICK_REJECTED")
            addAction("com.seltenia.vaybeirc.action.IRC_DURT_EFFECT")
            addAction("com.seltenia.vaybeirc.action.IRC_DURT_SEND_RESULT")
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // unregistered in onStop, so service UI events are handled only between onStart and
        // onStop.
        ContextCompat.registerReceiver(
            this,
            serviceIRCUIEventReceiver,
            serviceUiEventFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        syncConnectionStateFromRuntimeStore()
    }

    override fun onStop() {
        // The active target is saved before the background flags change, so a later start can
        // restore it.
        saveLastActiveTarget(getCurrentActiveTarget())

        appInForeground = false
        appInBackground = true

        updateVayBeIRCServiceAppVisibility(false)

        resumeRefreshJob?.cancel()
        resumeRefreshJob = null

        try {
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

        syncConnectionStateFromRuntimeStore()

        runOnUiThread {
            syncLocalTargetsFromRuntimeStore()
        }

        // While exiting, the service notification text is not refreshed.
        if (!appExiting) {
            val resumeText = if (
                VayBeIRCRuntimeStore.state.value.connectionAlive
            ) {
                "Sunucuya bağlı"
            } else {
                lastPersistentStatusText
            }

            updateVayBeForegroundService(resumeText)
        }

        // Cancelling the previous job keeps repeated resumes from stacking refresh passes. Syncs
        // run at about 150 ms, 900 ms and 2400 ms after resume. The last active target is restored
        // on the first pass only.
        resumeRefreshJob?.cancel()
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

        // setIntent makes getIntent return this newest intent rather than the launch intent.
        setIntent(intent)

        appInForeground = true
        appInBackground = false

        // A radio toggle intent is forwarded to the service and never treated as a notification
        // tap.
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
            // Only the first result is checked. An empty array, as from a cancelled request,
            // counts as denied.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (granted) {
                val resumeText = if (
                    VayBeIRCRuntimeStore.state.value.connectionAlive
                ) {
                    "Sunucuya bağlı"
                } else {
                    "Bağlantı hazır..."
                }

                startVayBeForegroundService(resumeText)
            }
        }
    }

    override fun onDestroy() {
        // A configuration change destroys and recreates the activity, so notifications are left in
        // place and only a real destroy can reach the cleanup below.
        if (isChangingConfigurations) {
            super.onDestroy()
            return
        }

        // Notifications are cleared only on an explicit exit. The persistent one is cancelled by
        // its id first, then every remaining notification is cancelled.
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
        // Volume keys act as message recall only off the login screen. Each press bumps a counter
        // so observers see every press, even repeated ones in the same direction.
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
