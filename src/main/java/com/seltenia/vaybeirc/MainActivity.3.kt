package com.seltenia.vaybeirc

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val loginFormState: MutableState<IRCLoginForm>
    private val loginErrorState: MutableState<String?>
    private val appSettingsState: MutableState<AppSettings>

    // Callbacks that the screens use to update login and settings state,
    // manage logs, and send IRC commands.
    companion object {
        fun currentScreen(state: MutableState<AppScreen>): AppScreen {
            return state.value
        }

        fun navigateToMainFromSettings(state: MutableState<AppScreen>) {
            setAppScreen(state, AppScreen.MAIN)
        }

        fun updateLoginForm(activity: MainActivity, newForm: IRCLoginForm) {
            // The form is sanitized once, so the state and the saved copy always hold the same
            // normalized value.
            val normalized = activity.sanitizeLoginForm(newForm)
            activity.loginFormState.value = normalized
            activity.saveLoginForm(normalized)
        }

        fun updateAppSettings(activity: MainActivity, newSettings: AppSettings) {
            activity.appSettingsState.value = newSettings
            activity.saveAppSettings(newSettings)
        }

        // The in-memory state is replaced before anything is saved, so the screens show the
        // defaults even if a save step fails.
        fun resetToDefaults(activity: MainActivity) {
            val defaultForm = activity.buildDefaultLoginForm()
            val defaultSettings = AppSettings()
            activity.loginFormState.value = defaultForm
            activity.appSettingsState.value = defaultSettings
            activity.saveLoginForm(defaultForm)
            activity.saveAppSettings(defaultSettings)
        }

        fun listTargetsForCategory(activity: MainActivity, category: LogCategory): List<LogTargetItem> {
            return activity.listLogTargets(category)
        }

        fun listFilesInDirectory(activity: MainActivity, targetDir: File): List<LogFileItem> {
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

        // Only nick and password are taken from the incoming form. Every other field keeps its
        // current value. Unlike updateLoginForm, this path does not sanitize or save, and it
        // clears any login error shown.
        fun applyLoginNickAndPassword(activity: MainActivity, form: IRCLoginForm) {
            val current = activity.loginFormState.value
            val updated = current.copy(
                nick = form.nick,
                password = form.password
            )
            activity.loginFormState.value = updated
            activity.loginErrorState.value = null
        }

        // Starts from a fresh runtime, unlike reconnectFromExistingWindows, which keeps the
        // runtime and reuses the open windows.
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

        // Blank or whitespace-only channels send nothing. The store is told about the request
        // before MODE +b goes out, so it is ready before any reply can arrive.
        fun sendBanListRequest(activity: MainActivity, channel: String) {
            val normalizedChannel = channel.trim()
            if (normalizedChannel.isBlank()) return
            VayBeIRCRuntimeStore.startBanListRequest(normalizedChannel)
            activity.sendRawToVayBeIRCService("MODE $normalizedChannel +b", trackNamesInStatus = false)
        }

        // Both channel and mask must be non-blank after trimming. The local entry is dropped right
        // after the -b line is sent, without waiting for the server to confirm it.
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

        // The canonical name is used for both opening and activating, so both calls refer to the
        // same target key.
        fun openPrivateChat(activity: MainActivity, nick: String) {
            val canonical = activity.canonicalPrivateTarget(nick)
            activity.openPrivateTarget(canonical)
            activity.setActiveTarget(canonical)
        }

        fun sendDurt(activity: MainActivity, nick: String) {
            activity.sendDurtToVayBeIRCService(nick)
        }

        // WHOIS and the NickServ INFO query below pass trackNamesInStatus = true. The other raw
        // sends here pass false.
        fun requestWhois(activity: MainActivity, nick: String) {
            activity.sendRawToVayBeIRCService("WHOIS $nick", trackNamesInStatus = true)
        }

        fun requestNickInfo(activity: MainActivity, nick: String) {
            activity.sendRawToVayBeIRCService("PRIVMSG NickServ :INFO $nick", trackNamesInStatus = true)
        }

        // Lowercasing with Locale.ROOT makes "Ali" and "ALI" share the key "ali", and the stored
        // value keeps the casing as typed. Under a Turkish default locale, "I" would lowercase to
        // a dotless "ı" and miss that key.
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

        // Uses the same lowercased key as blockNick. If the nick was never blocked, the map is
        // unchanged but the unblock is still sent.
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

        // The line is passed through as given, with no trimming or blank check.
        fun sendRaw(activity: MainActivity, rawLine: String) {
            activity.sendRawToVayBeIRCService(rawLine, trackNamesInStatus = false)
        }

        fun toggleRadioFromChat(activity: MainActivity) {
            activity.toggleRadioPlayback()
        }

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
        fun newNickPrompt(colors: AppThemeColors) {
            Text(
                text = "Yeni Bir Nick Giriniz",
                color = colors.primaryText
            )
        }
    }
}
