package com.seltenia.vaybeirc

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : ComponentActivity() {
    companion object {
        private const val DEFAULT_NICK = "VayBeUser"
        private const val DEFAULT_ALT_NICK = "VayBeUser2"
        private const val DEFAULT_USERNAME = "VayBeIRC"
        private const val DEFAULT_REALNAME = "VayBeIRC Android Test App"

        /**
         * Login data and app settings are kept in two separate preference files. The key strings
         * are what is persisted, so renaming one loses the value saved under it.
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
        private const val APP_SETTINGS_PREFS_NAME = "vaybeirc_app_settings"
        private const val KEY_AUTO_PLAY_RADIO_ON_CONNECT = "autoPlayRadioOnConnect"
        private const val KEY_AUTO_REJOIN_ON_KICK = "autoRejoinOnKick"

        /**
         * Rejoining after a kick is on by default, and joining on invite is off by default.
         */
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
         * Used both as the default display mode and as the fallback for a blank saved value.
         */
        private const val EVENT_USER_DISPLAY_MODE_NICK_HOST = "nick_host"
        /**
         * Used when no part or quit message has been saved.
         */
        private const val DEFAULT_PART_MESSAGE = "VayBeIRC kullanıcısı ayrıldı."
        private const val DEFAULT_QUIT_MESSAGE = "VayBeIRC kullanıcısı çıktı."
    }

    private lateinit var statusTarget: String

    /**
     * Compose tracks these two lists for recomposition. targetHistory is a plain list and triggers
     * no recomposition.
     */
    private val joinedTargets = mutableStateListOf<String>()
    private val privateTargets = mutableStateListOf<String>()
    private val targetHistory = mutableListOf<String>()

    private lateinit var activeTarget: MutableState<String>
    private lateinit var debugState: MutableState<String>

    private lateinit var loginFormState: MutableState<IRCLoginForm>
    /**
     * Missing keys fall back to the defaults above. orEmpty turns any null into "".
     */
    private fun loadSavedLoginForm(): IRCLoginForm {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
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

    /**
     * Nick, alternative nick, username and real name are trimmed before saving. Passwords and oper
     * fields are stored exactly as typed, keeping surrounding spaces. apply() writes in the
     * background.
     */
    private fun saveLoginForm(form: IRCLoginForm) {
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

    /**
     * The saved form goes through sanitizeLoginForm before it replaces the current form state.
     */
    fun reloadLoginFormFromSavedUserInfo() {
        loginFormState.value = sanitizeLoginForm(loadSavedLoginForm())
    }

    private fun loadAppSettings(): AppSettings {
        val prefs = getSharedPreferences(APP_SETTINGS_PREFS_NAME, MODE_PRIVATE)
        // Each default here is used only when its key has never been saved. eventUserDisplayMode
        // also falls back to nick_host when the saved value is blank.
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

    /**
     * All settings are written in one editor and committed together by apply(). Each key must
     * match the one read in loadAppSettings, or that value resets to its default on the next load.
     */
    private fun saveAppSettings(settings: AppSettings) {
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

    /**
     * Replaces characters that file systems reject, and whitespace, with "_", and caps the name at
     * 80 characters. For example, "Vay Be:IRC" would become "Vay_Be_IRC".
     */
    private fun getMainAppFolderName(): String {
        val safeName = "VayBeIRC".trim().ifBlank { "VayBeIRC" }
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .replace(Regex("""\s+"""), "_")

        return safeName.take(80)
    }

    /**
     * Logs live in app-internal storage, under filesDir/<app folder>/logs.
     */
    private fun getMainInternalLogsRootDir(): File {
        return File(
            File(filesDir, getMainAppFolderName()),
            "logs"
        )
    }

    /**
     * Every log lookup, listing and clear goes through this one root.
     */
    private fun getMainLogsRootDir(): File {
        return getMainInternalLogsRootDir()
    }

    /**
     * Each subdirectory of the category folder is one log target, sorted by name. Plain files in
     * the category folder are ignored. A missing folder gives an empty list.
     */
    private fun listLogTargets(category: LogCategory): List<LogTargetItem> {
        val categoryDir = File(getMainLogsRootDir(), category.folderName)

        if (!categoryDir.exists() || !categoryDir.isDirectory) {
            return emptyList()
        }

        val files = categoryDir.listFiles().orEmpty()

        return files
            .filter { it.isDirectory }
            .sortedBy { it.name }
            .map {
                LogTargetItem(
                    displayName = it.name,
                    directory = it
                )
            }
    }

    /**
     * Only files ending in ".txt", in any letter case, are listed. They come in reverse name
     * order, so "b.txt" comes before "a.txt". A missing folder or a null from listFiles gives an
     * empty list.
     */
    private fun listLogFiles(targetDir: File): List<LogFileItem> {
        if (!targetDir.exists() || !targetDir.isDirectory) {
            return emptyList()
        }

        val files = targetDir.listFiles().orEmpty()

        return files
            .filter { it.isFile && it.name.endsWith(".txt", ignoreCase = true) }
            .sortedByDescending { it.name }
            .map {
                LogFileItem(
                    displayName = it.name,
                    file = it
                )
            }
    }

    /**
     * Reads the whole file into memory as UTF-8. Missing, unreadable and empty files all return
     * "", so callers cannot tell them apart.
     */
    private fun readLogFileContent(file: File): String {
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

    /**
     * Removes the whole logs tree and then recreates an empty root so later writes have a folder.
     * The results of deleteRecursively and mkdirs are not checked. false comes only from an
     * exception.
     */
    private fun clearAllInternalLogs(): Boolean {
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

    /**
     * true only when a regular file existed and was deleted. Directories and missing paths give
     * false.
     */
    private fun deleteLogFile(file: File): Boolean {
        return try {
            file.exists() && file.isFile && file.delete()
        } catch (_: Exception) {
            false
        }
    }

    private fun shareLogFile(file: File, exportFileName: String) {
        if (!file.exists() || !file.isFile) {
            return
        }

        try {
            // removeSuffix followed by appending ".txt" gives exactly one suffix: "chat" and
            // "chat.txt" both become "chat.txt". removeSuffix is case-sensitive, so "chat.TXT"
            // becomes "chat.TXT.txt".
            val safeDisplayName = sanitizeSharedLogFileName(exportFileName).removeSuffix(".txt") + ".txt"
            val shareTempDir = File(cacheDir, "shared_logs")

            if (!shareTempDir.exists()) {
                shareTempDir.mkdirs()
            }

            val tempFile = File(shareTempDir, safeDisplayName)
            // The log is copied into the cache under the export name, so the receiving app sees
            // that name rather than the internal one. overwrite = true lets the same name be
            // shared again without an error.
            file.copyTo(tempFile, overwrite = true)

            // The authority must equal the one the FileProvider is declared with,
            // "$packageName.fileprovider". Otherwise getUriForFile throws and the catch below
            // drops the share.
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
                // Without this grant the receiving app cannot open the content URI.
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
     * Starts each connection from an empty runtime: no joined channels, no private targets and no
     * history. The status target becomes active again.
     */
    private fun resetRuntimeForNewConnection() {
        joinedTargets.clear()
        privateTargets.clear()
        targetHistory.clear()
        // The connecting state is set right away on the calling thread, before the posted block
        // below runs.
        debugState.value = "CONNECTING"

        // runOnUiThread runs this block at once when already on the main thread, and otherwise
        // posts it. The three lists above are cleared right away either way. The status target is
        // then made active again, and it ends up as the only entry in the history.
        runOnUiThread {
            activeTarget.value = statusTarget
            // Any existing entry that ircEquals matches the status target is removed before it is
            // added again. This keeps it to one history entry even when it is already present.
            targetHistory.removeAll { ircEquals(it, statusTarget) }
            targetHistory.add(statusTarget)
        }
    }

    private fun sendConnectCommandToVayBeService(
        form: IRCLoginForm,
        statusText: String
    ) {
        // The action and extra keys are matched as literal strings. The login fields use "extra_"
        // names, while the oper fields use package-prefixed names. Each key has to be read exactly
        // as written here.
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

        // Starts the service as a foreground service, so the service has to call startForeground
        // soon after it starts.
        ContextCompat.startForegroundService(this, connectIntent)
    }
}
