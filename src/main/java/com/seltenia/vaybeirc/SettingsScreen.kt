/*
 * Builds the settings screen with its pages, its log browser and the shared row widgets those
 * pages are made of. SettingsScreen keeps the navigation state in remembered variables and picks
 * from it what to draw: the settings page, the logs sub-page, the chosen log category, target and
 * file. Each page edits IRCLoginForm or AppSettings by copying it with one field changed and
 * passing the copy to the matching change callback. The log browser gets list and read callbacks
 * and reports opens, shares and delete requests back up. A delete goes through a confirm dialog in
 * SettingsScreen, which bumps logsVersion so the remembered file list is read again.
 * SettingsScreen provides LocalAppThemeColors, and every helper reads it back with
 * currentAppThemeColors.
 */
package com.seltenia.vaybeirc

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltenia.irccore.IRCColor
import com.seltenia.irccore.IRCTextFormatter
import java.io.File

/**
 * The sixteen IRC colours with their Turkish names, in code order.
 */
internal val ircColorOptions = listOf(
    IRCColorOption(0, "Beyaz"),
    IRCColorOption(1, "Siyah"),
    IRCColorOption(2, "Lacivert"),
    IRCColorOption(3, "Yeşil"),
    IRCColorOption(4, "Kırmızı"),
    IRCColorOption(5, "Kahverengi"),
    IRCColorOption(6, "Mor"),
    IRCColorOption(7, "Turuncu"),
    IRCColorOption(8, "Sarı"),
    IRCColorOption(9, "Açık Yeşil"),
    IRCColorOption(10, "Camgöbeği"),
    IRCColorOption(11, "Açık Camgöbeği"),
    IRCColorOption(12, "Mavi"),
    IRCColorOption(13, "Pembe"),
    IRCColorOption(14, "Gri"),
    IRCColorOption(15, "Açık Gri")
)

/**
 * Settings list, its five pages and, under the logs page, the log browser. Each edit goes out at
 * once through onLoginFormChange or onAppSettingsChange, which save it; onSaveSettings runs when
 * the screen is left.
 */
@Composable
internal fun SettingsScreen(
    loginForm: IRCLoginForm,
    appSettings: AppSettings,
    onLoginFormChange: (IRCLoginForm) -> Unit,
    onAppSettingsChange: (AppSettings) -> Unit,
    onSaveSettings: () -> Unit,
    onListLogFiles: (File) -> List<LogFileItem>,
    onReadLogLines: (File) -> List<String>,
    onReadLogText: (File) -> String,
    onClearAllLogs: () -> Unit,
    onDeleteLogFile: (File) -> Unit,
    onShareLogFile: (File, String) -> Unit,
    onBack: () -> Unit,
    activity: MainActivity
) {
    // The theme is read from appSettings on every composition, so choosing a theme on the
    // appearance page recolours this whole screen at once through the provider at 321.
    val themeMode = appSettings.appearanceThemeMode
    var page by remember { mutableStateOf(SettingsScreenPage.MAIN) }
    var logsPage by remember { mutableStateOf(LogsScreenPage.MAIN) }
    var logCategory by remember { mutableStateOf(LogCategory.STATUS) }
    // logTarget and logFile are kept after backing out of them; the titles at 331–332 use them and
    // show an empty string while they are null.
    var logTarget by remember { mutableStateOf<LogTargetItem?>(null) }
    var logFile by remember { mutableStateOf<LogFileItem?>(null) }
    // Bumped after a delete, so the file list is read again.
    var logsVersion by remember { mutableIntStateOf(0) }
    var showResetConfirm by remember { mutableStateOf(false) }
    var showClearLogsConfirm by remember { mutableStateOf(false) }
    var pendingDeleteLog by remember { mutableStateOf<LogFileItem?>(null) }

    // Back climbs one level: log content, log files, log targets, a settings page, the settings
    // list, and only then leaves the screen.
    val goBack: () -> Unit = {
        when {
            // Order matters: 311 also matches the CONTENT and FILES pages, so 309 and 310 must
            // come first. Trace from a log's content: CONTENT goes to FILES, then to the
            // category's targets page, then to the logs main page, then to the settings list, and
            // then settings are saved and the screen is left.
            page == SettingsScreenPage.LOGS && logsPage == LogsScreenPage.CONTENT -> logsPage = LogsScreenPage.FILES
            page == SettingsScreenPage.LOGS && logsPage == LogsScreenPage.FILES -> logsPage = logTargetsPage(logCategory)
            page == SettingsScreenPage.LOGS && logsPage != LogsScreenPage.MAIN -> logsPage = LogsScreenPage.MAIN
            page != SettingsScreenPage.MAIN -> page = SettingsScreenPage.MAIN
            else -> {
                // onSaveSettings runs before onBack, so saving happens while this screen is still
                // in place.
                onSaveSettings()
                onBack()
            }
        }
    }
    // The system back gesture and the top bar's back arrow (338) both run the same goBack, so they
    // climb the same levels.
    BackHandler(onBack = goBack)

    // Everything below, dialogs included, reads this theme through currentAppThemeColors.
    CompositionLocalProvider(LocalAppThemeColors provides getAppThemeColors(themeMode)) {
        val colors = currentAppThemeColors()
        val title = when (page) {
            SettingsScreenPage.MAIN -> "Ayarlar"
            SettingsScreenPage.USER_INFO -> "Kullanıcı Bilgileri"
            SettingsScreenPage.GENERAL -> "Genel"
            SettingsScreenPage.APPEARANCE -> "Görünüm"
            SettingsScreenPage.NOTIFICATIONS -> "Bildirimler"
            // The else branch covers the three per-category target pages, which are titled with
            // the category's title.
            SettingsScreenPage.LOGS -> when (logsPage) {
                LogsScreenPage.MAIN -> "Loglar"
                LogsScreenPage.FILES -> logTarget?.name.orEmpty()
                LogsScreenPage.CONTENT -> logFile?.name.orEmpty()
                else -> logCategory.title
            }
        }

        Column(modifier = Modifier.fillMaxSize().background(colors.screenBackground)) {
            ScreenTopBar(title, goBack)
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                when {
                    // The browser replaces the scrolling column only below the logs main page; the
                    // logs main page itself is drawn in the column at 391.
                    page == SettingsScreenPage.LOGS && logsPage != LogsScreenPage.MAIN -> {
                        LogsBrowserPage(
                            logsPage = logsPage,
                            category = logCategory,
                            target = logTarget,
                            file = logFile,
                            logsVersion = logsVersion,
                            activity = activity,
                            onListLogFiles = onListLogFiles,
                            onReadLogLines = onReadLogLines,
                            onOpenTarget = {
                                logTarget = it
                                logsPage = LogsScreenPage.FILES
                            },
                            onOpenFile = {
                                logFile = it
                                logsPage = LogsScreenPage.CONTENT
                            },
                            onShareFile = { onShareLogFile(it.file, it.name) },
                            onDeleteFile = { pendingDeleteLog = it }
                        )
                    }

                    else -> {
                        // The log browser stays outside this verticalScroll because its lists are
                        // LazyColumns, and Compose rejects a LazyColumn measured with the
                        // unbounded height a vertical scroll gives.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(16.dp)
                        ) {
                            when (page) {
                                SettingsScreenPage.MAIN -> {
                                    SettingsNavRow("Kullanıcı Bilgileri") { page = SettingsScreenPage.USER_INFO }
                                    SettingsNavRow("Genel") { page = SettingsScreenPage.GENERAL }
                                    SettingsNavRow("Görünüm") { page = SettingsScreenPage.APPEARANCE }
                                    SettingsNavRow("Bildirimler") { page = SettingsScreenPage.NOTIFICATIONS }
                                    // Entering the logs section always starts at its main page,
                                    // whatever logs sub-page was open before.
                                    SettingsNavRow("Loglar") {
                                        logsPage = LogsScreenPage.MAIN
                                        page = SettingsScreenPage.LOGS
                                    }
                                    Spacer(modifier = Modifier.height(24.dp))
                                    OutlinedButton(onClick = { showResetConfirm = true }, modifier = Modifier.fillMaxWidth()) {
                                        Text("Varsayılanlara Sıfırla", color = Color(0xFFD92D20))
                                    }
                                }

                                SettingsScreenPage.USER_INFO -> UserInfoPage(loginForm, onLoginFormChange)
                                SettingsScreenPage.GENERAL -> GeneralPage(appSettings, onAppSettingsChange)
                                SettingsScreenPage.APPEARANCE -> AppearancePage(appSettings, onAppSettingsChange)
                                SettingsScreenPage.NOTIFICATIONS -> NotificationsPage(appSettings, onAppSettingsChange)
                                SettingsScreenPage.LOGS -> {
                                    SettingsSwitchRow("Loglamayı etkinleştir", appSettings.loggingEnabled) {
                                        onAppSettingsChange(appSettings.copy(loggingEnabled = it))
                                    }
                                    SettingsSwitchRow("Logları otomatik temizle", appSettings.autoClearLogsEnabled) {
                                        onAppSettingsChange(appSettings.copy(autoClearLogsEnabled = it))
                                    }
                                    // The clear frequency choice is shown only while auto-clear is
                                    // switched on; the stored period stays as it is while the
                                    // choice is hidden.
                                    if (appSettings.autoClearLogsEnabled) {
                                        SettingsChoiceRow(
                                            "Temizleme sıklığı",
                                            listOf("daily" to "Günlük", "weekly" to "Haftalık", "monthly" to "Aylık"),
                                            appSettings.autoClearLogsPeriod
                                        ) { onAppSettingsChange(appSettings.copy(autoClearLogsPeriod = it)) }
                                    }
                                    Spacer(modifier = Modifier.height(16.dp))
                                    // There is one navigation row per LogCategory entry, each
                                    // leading to that category's targets page via logTargetsPage.
                                    LogCategory.entries.forEach { category ->
                                        SettingsNavRow(category.title) {
                                            logCategory = category
                                            logsPage = logTargetsPage(category)
                                        }
                                    }
                                    Spacer(modifier = Modifier.height(24.dp))
                                    OutlinedButton(onClick = { showClearLogsConfirm = true }, modifier = Modifier.fillMaxWidth()) {
                                        Text("Tüm Logları Temizle", color = Color(0xFFD92D20))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Confirming closes the dialog first and then hands the reset to
        // MainActivity.resetToDefaults with this activity.
        if (showResetConfirm) {
            AlertDialog(
                onDismissRequest = { showResetConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showResetConfirm = false
                            MainActivity.resetToDefaults(activity)
                        },
                        content = ComposableSingletonsMainActivity.lambdaResetConfirmText
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { showResetConfirm = false },
                        content = ComposableSingletonsMainActivity.lambdaCancelSecondaryText
                    )
                },
                title = { Text("Ayarlar sıfırlansın mı?", color = colors.primaryText) },
                text = { Text("Tüm ayarlar varsayılan değerlerine döner.", color = colors.secondaryText) },
                containerColor = getDialogContainerColor(themeMode)
            )
        }

        // Confirming closes the dialog and then calls onClearAllLogs. No browser page is open at
        // that moment, because the button sits on the logs main page.
        if (showClearLogsConfirm) {
            AlertDialog(
                onDismissRequest = { showClearLogsConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showClearLogsConfirm = false
                            onClearAllLogs()
                        },
                        content = ComposableSingletonsMainActivity.lambdaClearText
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { showClearLogsConfirm = false },
                        content = ComposableSingletonsMainActivity.lambdaCancelSecondaryText
                    )
                },
                title = { Text("Tüm loglar silinsin mi?", color = colors.primaryText) },
                containerColor = getDialogContainerColor(themeMode)
            )
        }

        // The delegated state is copied into a local val so Kotlin can smart-cast it to non-null,
        // and so the confirm lambda keeps this exact item even after pendingDeleteLog is cleared.
        val deleting = pendingDeleteLog
        if (deleting != null) {
            AlertDialog(
                onDismissRequest = { pendingDeleteLog = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingDeleteLog = null
                            onDeleteLogFile(deleting.file)
                            logsVersion++
                            // The deleted file's content has nothing left to show.
                            if (logsPage == LogsScreenPage.CONTENT) {
                                logsPage = LogsScreenPage.FILES
                            }
                        },
                        content = ComposableSingletonsMainActivity.lambdaDeleteText
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { pendingDeleteLog = null },
                        content = ComposableSingletonsMainActivity.lambdaCancelSecondaryText
                    )
                },
                title = { Text("Log silinsin mi?", color = colors.primaryText) },
                text = { Text(deleting.name, color = colors.secondaryText) },
                containerColor = getDialogContainerColor(themeMode)
            )
        }
    }
}

/**
 * The when has no else, so adding a LogCategory entry does not compile until it is mapped here to
 * a targets page.
 */
private fun logTargetsPage(category: LogCategory): LogsScreenPage {
    return when (category) {
        LogCategory.STATUS -> LogsScreenPage.STATUS_TARGETS
        LogCategory.CHANNELS -> LogsScreenPage.CHANNEL_TARGETS
        LogCategory.PRIVATE -> LogsScreenPage.PRIVATE_TARGETS
    }
}

/**
 * Each field copies the whole form with one property changed and sends it up at once. Both
 * password fields are masked, and each field carries its own test tag.
 */
@Composable
private fun UserInfoPage(form: IRCLoginForm, onChange: (IRCLoginForm) -> Unit) {
    SettingsTextFieldRow("Nick", form.nick, "settings_nick") { onChange(form.copy(nick = it)) }
    SettingsTextFieldRow("Şifre", form.password, "settings_password", password = true) {
        onChange(form.copy(password = it))
    }
    SettingsTextFieldRow("Alternatif Nick", form.alternativeNick, "settings_alternative_nick") {
        onChange(form.copy(alternativeNick = it))
    }
    SettingsTextFieldRow("Kullanıcı Adı", form.username, "settings_username") { onChange(form.copy(username = it)) }
    SettingsTextFieldRow("Gerçek Ad", form.realName, "settings_real_name") { onChange(form.copy(realName = it)) }
    SettingsTextFieldRow("Oper Nick", form.operNick, "settings_oper_nick") { onChange(form.copy(operNick = it)) }
    SettingsTextFieldRow("Oper Şifresi", form.operPassword, "settings_oper_password", password = true) {
        onChange(form.copy(operPassword = it))
    }
    SettingsSwitchRow("Otomatik Oper girişi", form.autoOperEnabled) { onChange(form.copy(autoOperEnabled = it)) }
}

/**
 * The list fields (channels, notify nicks, blocked nicks) are passed on as the typed single-line
 * string; nothing here splits or checks them.
 */
@Composable
private fun GeneralPage(settings: AppSettings, onChange: (AppSettings) -> Unit) {
    SettingsSwitchRow("Bağlanınca radyoyu çal", settings.autoPlayRadioOnConnect) {
        onChange(settings.copy(autoPlayRadioOnConnect = it))
    }
    SettingsSwitchRow("Atılınca kanala geri gir", settings.autoRejoinOnKick) {
        onChange(settings.copy(autoRejoinOnKick = it))
    }
    SettingsSwitchRow("Davet edilince kanala gir", settings.autoJoinOnInvite) {
        onChange(settings.copy(autoJoinOnInvite = it))
    }
    SettingsTextFieldRow("Ayrılma mesajı", settings.partMessage, "settings_part_message") {
        onChange(settings.copy(partMessage = it))
    }
    SettingsTextFieldRow("Çıkış mesajı", settings.quitMessage, "settings_quit_message") {
        onChange(settings.copy(quitMessage = it))
    }
    SettingsTextFieldRow("Otomatik girilecek kanallar", settings.autoJoinChannelList, "settings_auto_join_channels") {
        onChange(settings.copy(autoJoinChannelList = it))
    }
    SettingsTextFieldRow("Bildirim listesi (nickler)", settings.notifyNickList, "settings_notify_nicks") {
        onChange(settings.copy(notifyNickList = it))
    }
    SettingsTextFieldRow("Engellenen nickler", settings.blockedNickList, "settings_blocked_nicks") {
        onChange(settings.copy(blockedNickList = it))
    }
}

@Composable
private fun AppearancePage(settings: AppSettings, onChange: (AppSettings) -> Unit) {
    val colors = currentAppThemeColors()
    var showNickDisplayDialog by remember { mutableStateOf(false) }
    // Pairs of stored value and shown label; they are used both for the row caption at 617 and for
    // the dialog options at 650.
    val eventUserDisplayModes = listOf("nick_host" to "Nick ve host", "nick" to "Yalnızca nick")

    SettingsChoiceRow("Tema", listOf("light" to "Açık", "dark" to "Koyu"), settings.appearanceThemeMode) {
        onChange(settings.copy(appearanceThemeMode = it))
    }
    SettingsChoiceRow(
        "Yazı tipi",
        listOf("sans_serif" to "Sans Serif", "serif" to "Serif", "monospace" to "Monospace"),
        settings.appearanceFontFamily
    ) { onChange(settings.copy(appearanceFontFamily = it)) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Mesaj yazı boyutu", color = colors.primaryText, modifier = Modifier.weight(1f))
        // The font size is kept between 8 and 30 sp: at 8, "-" saves 8 again, and at 30, "+" saves
        // 30 again. Each press saves at once.
        TextButton(onClick = {
            onChange(settings.copy(appearanceMessageFontSizeSp = (settings.appearanceMessageFontSizeSp - 1).coerceAtLeast(8)))
        }) { Text("-", color = colors.primaryText, fontSize = 18.sp) }
        Text("${settings.appearanceMessageFontSizeSp} sp", color = colors.primaryText)
        TextButton(onClick = {
            onChange(settings.copy(appearanceMessageFontSizeSp = (settings.appearanceMessageFontSizeSp + 1).coerceAtMost(30)))
        }) { Text("+", color = colors.primaryText, fontSize = 18.sp) }
    }
    SettingsColorRow("Kendi mesaj rengi", settings.appearanceOwnMessageColorCode) {
        onChange(settings.copy(appearanceOwnMessageColorCode = it))
    }
    SettingsSwitchRow("Mesaj rengini IRC'ye gönder", settings.appearanceSendOwnMessageColorToIRC) {
        onChange(settings.copy(appearanceSendOwnMessageColorToIRC = it))
    }
    SettingsSwitchRow("Cümle başlarını büyük harf yap", settings.appearanceCapitalizeSentences) {
        onChange(settings.copy(appearanceCapitalizeSentences = it))
    }
    SettingsSwitchRow("Zaman damgasını göster", settings.appearanceShowTimestamps) {
        onChange(settings.copy(appearanceShowTimestamps = it))
    }
    SettingsTextFieldRow("Zaman damgası biçimi", settings.appearanceTimestampFormat, "settings_timestamp_format") {
        onChange(settings.copy(appearanceTimestampFormat = it))
    }

    SettingsSectionTitle("Nick renkleri")
    SettingsColorRow("Kurucu (~)", settings.nickColorOwnerCode) { onChange(settings.copy(nickColorOwnerCode = it)) }
    SettingsColorRow("Yönetici (&)", settings.nickColorAdminCode) { onChange(settings.copy(nickColorAdminCode = it)) }
    SettingsColorRow("Operatör (@)", settings.nickColorOpCode) { onChange(settings.copy(nickColorOpCode = it)) }
    SettingsColorRow("Yarı operatör (%)", settings.nickColorHalfOpCode) { onChange(settings.copy(nickColorHalfOpCode = it)) }
    SettingsColorRow("Voice (+)", settings.nickColorVoiceCode) { onChange(settings.copy(nickColorVoiceCode = it)) }
    SettingsColorRow("Normal", settings.nickColorNormalCode) { onChange(settings.copy(nickColorNormalCode = it)) }
    SettingsChoiceRow(
        "Kendi nick rengim",
        listOf("prefix" to "Yetkiye göre", "custom" to "Özel renk"),
        settings.ownNickColorMode
    ) { onChange(settings.copy(ownNickColorMode = it)) }
    // The custom colour row is shown only when the mode is exactly "custom"; the stored custom
    // code is kept while the row is hidden.
    if (settings.ownNickColorMode == "custom") {
        SettingsColorRow("Kendi nick özel rengi", settings.ownNickCustomColorCode) {
            onChange(settings.copy(ownNickCustomColorCode = it))
        }
    }

    SettingsSectionTitle("Olay mesajları")
    // If the stored mode matches neither pair, the caption shows the raw stored value instead of a
    // label.
    SettingsNavRow(
        "Nick Gösterimi: " + (eventUserDisplayModes.firstOrNull { it.first == settings.eventUserDisplayMode }?.second
            ?: settings.eventUserDisplayMode)
    ) { showNickDisplayDialog = true }
    SettingsSwitchRow("Giriş (join) mesajları", settings.showJoinMessages) { onChange(settings.copy(showJoinMessages = it)) }
    SettingsSwitchRow("Ayrılma (part) mesajları", settings.showPartMessages) { onChange(settings.copy(showPartMessages = it)) }
    SettingsSwitchRow("Çıkış (quit) mesajları", settings.showQuitMessages) { onChange(settings.copy(showQuitMessages = it)) }
    SettingsSwitchRow("Nick değişikliği mesajları", settings.showNickChangeMessages) {
        onChange(settings.copy(showNickChangeMessages = it))
    }
    SettingsSwitchRow("Mod değişikliği mesajları", settings.showModeChangeMessages) {
        onChange(settings.copy(showModeChangeMessages = it))
    }
    SettingsSwitchRow("Atılma (kick) mesajları", settings.showKickMessages) { onChange(settings.copy(showKickMessages = it)) }
    SettingsSwitchRow("Konu (topic) mesajları", settings.showTopicMessages) { onChange(settings.copy(showTopicMessages = it)) }
    SettingsSwitchRow("Kullanıcı notice mesajları", settings.showUserNoticeMessages) {
        onChange(settings.copy(showUserNoticeMessages = it))
    }
    SettingsSwitchRow("Sunucu notice mesajları", settings.showServerNoticeMessages) {
        onChange(settings.copy(showServerNoticeMessages = it))
    }

    if (showNickDisplayDialog) {
        AlertDialog(
            onDismissRequest = { showNickDisplayDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showNickDisplayDialog = false },
                    content = ComposableSingletonsMainActivity.lambdaCancelSecondaryText
                )
            },
            title = ComposableSingletonsMainActivity.lambdaNickDisplayTitle,
            text = {
                Column {
                    // Picking an option closes the dialog and saves the new mode in the same tap;
                    // the only button just closes it.
                    eventUserDisplayModes.forEach { (value, label) ->
                        SettingsRadioOption(label, settings.eventUserDisplayMode == value) {
                            showNickDisplayDialog = false
                            onChange(settings.copy(eventUserDisplayMode = value))
                        }
                    }
                }
            },
            containerColor = colors.cardBackground
        )
    }
}

@Composable
private fun NotificationsPage(settings: AppSettings, onChange: (AppSettings) -> Unit) {
    // Foreground and background notification switches are separate AppSettings fields, each saved
    // on its own as it is toggled.
    SettingsSectionTitle("Uygulama açıkken")
    SettingsSwitchRow("Nickim geçince ses", settings.notifyForegroundMentionSoundEnabled) {
        onChange(settings.copy(notifyForegroundMentionSoundEnabled = it))
    }
    SettingsSwitchRow("Nickim geçince titreşim", settings.notifyForegroundMentionVibrationEnabled) {
        onChange(settings.copy(notifyForegroundMentionVibrationEnabled = it))
    }
    SettingsSwitchRow("Dürtülünce ses", settings.notifyForegroundDurtSoundEnabled) {
        onChange(settings.copy(notifyForegroundDurtSoundEnabled = it))
    }
    SettingsSwitchRow("Dürtülünce titreşim", settings.notifyForegroundDurtVibrationEnabled) {
        onChange(settings.copy(notifyForegroundDurtVibrationEnabled = it))
    }
    SettingsSectionTitle("Uygulama arka plandayken")
    SettingsSwitchRow("Arka planda nickim geçince ses", settings.notifyBackgroundMentionSoundEnabled) {
        onChange(settings.copy(notifyBackgroundMentionSoundEnabled = it))
    }
    SettingsSwitchRow("Arka planda nickim geçince titreşim", settings.notifyBackgroundMentionVibrationEnabled) {
        onChange(settings.copy(notifyBackgroundMentionVibrationEnabled = it))
    }
    SettingsSwitchRow("Arka planda özel mesajda ses", settings.notifyBackgroundPrivateMessageSoundEnabled) {
        onChange(settings.copy(notifyBackgroundPrivateMessageSoundEnabled = it))
    }
    SettingsSwitchRow("Arka planda özel mesajda titreşim", settings.notifyBackgroundPrivateMessageVibrationEnabled) {
        onChange(settings.copy(notifyBackgroundPrivateMessageVibrationEnabled = it))
    }
    SettingsSwitchRow("Arka planda dürtülünce ses", settings.notifyBackgroundDurtSoundEnabled) {
        onChange(settings.copy(notifyBackgroundDurtSoundEnabled = it))
    }
    SettingsSwitchRow("Arka planda dürtülünce titreşim", settings.notifyBackgroundDurtVibrationEnabled) {
        onChange(settings.copy(notifyBackgroundDurtVibrationEnabled = it))
    }
    SettingsTextFieldRow("Bildirim almayacağım nickler", settings.mentionBlockedNickList, "settings_mention_blocked_nicks") {
        onChange(settings.copy(mentionBlockedNickList = it))
    }
    SettingsTextFieldRow(
        "Bildirim almayacağım kanallar",
        settings.mentionBlockedChannelList,
        "settings_mention_blocked_channels"
    ) { onChange(settings.copy(mentionBlockedChannelList = it)) }
}

/**
 * The targets, files and content pages of the log browser; its main page sits on the Settings
 * logs page.
 */
@Composable
private fun LogsBrowserPage(
    logsPage: LogsScreenPage,
    category: LogCategory,
    target: LogTargetItem?,
    file: LogFileItem?,
    logsVersion: Int,
    activity: MainActivity,
    onListLogFiles: (File) -> List<LogFileItem>,
    onReadLogLines: (File) -> List<String>,
    onOpenTarget: (LogTargetItem) -> Unit,
    onOpenFile: (LogFileItem) -> Unit,
    onShareFile: (LogFileItem) -> Unit,
    onDeleteFile: (LogFileItem) -> Unit
) {
    val colors = currentAppThemeColors()
    when (logsPage) {
        LogsScreenPage.FILES -> {
            // The list is remembered per target and logsVersion, so it is read again only when a
            // different target is opened or after a delete. A null target gives an empty list,
            // which LogItemList shows as "Log bulunamadı.".
            val files: List<LogFileItem> = remember(target, logsVersion) {
                if (target == null) {
                    emptyList()
                } else {
                    onListLogFiles(target.file).sortedWith(compareBy(LogFileNameDescendingComparator()) { it.file })
                }
            }
            // files and the names passed in share one order, so the tapped index points straight
            // back into files.
            LogItemList(files.map { it.name }) { onOpenFile(files[it]) }
        }

        LogsScreenPage.CONTENT -> {
            // With no file there is nothing to show; returning here draws an empty page.
            if (file == null) return
            // The lines are read once per file; the key is only file, so a changed file on disk is
            // not read again while the same item stays open.
            val lines = remember(file) { onReadLogLines(file.file) }
            // Tapping a line marks it; tapping it again clears the mark.
            var pickedLineIndex by remember(file) { mutableStateOf<Int?>(null) }
            // The renderer gets the lines, the marked index and a faint primary colour (alpha
            // 0.18) for the marked line's background, which LogFormattedLine leaves to its caller.
            val renderer = LogLineRenderer(lines, pickedLineIndex, colors.primary.copy(alpha = 0.18f))
            Column(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    TextButton(onClick = { onShareFile(file) }) { Text("Paylaş", color = colors.primaryText) }
                    TextButton(
                        onClick = { onDeleteFile(file) },
                        content = ComposableSingletonsMainActivity.lambdaDeleteLogText
                    )
                }
                HorizontalDivider(color = colors.divider)
                LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp).testTag("log_content")) {
                    items(
                        count = lines.size,
                        key = LogLineKeyFunction({ index, _ -> index }, lines),
                        contentType = LogLineContentTypeFunction(lines)
                    ) { index ->
                        val itemScope = this
                        Box(modifier = Modifier.clickable {
                            pickedLineIndex = if (pickedLineIndex == index) null else index
                        }) {
                            renderer(itemScope, index)
                        }
                    }
                }
            }
        }

        else -> {
            // Targets are remembered per category only, listed through
            // MainActivity.listTargetsForCategory and ordered by LogTargetNameComparator on each
            // item's file.
            val targets: List<LogTargetItem> = remember(category) {
                MainActivity.listTargetsForCategory(activity, category)
                    .sortedWith(compareBy(LogTargetNameComparator()) { it.file })
            }
            LogItemList(targets.map { it.name }) { onOpenTarget(targets[it]) }
        }
    }
}

@Composable
private fun LogItemList(names: List<String>, onOpen: (Int) -> Unit) {
    val colors = currentAppThemeColors()
    // An empty list shows a single message instead of an empty LazyColumn, and returns before the
    // list is built.
    if (names.isEmpty()) {
        Text("Log bulunamadı.", color = colors.mutedText, modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        items(names.size) { index ->
            SettingsNavRow(names[index]) { onOpen(index) }
        }
    }
}

/**
 * One log line with its IRC colours and styles. The highlight background is drawn by the caller.
 */
@Composable
internal fun LogFormattedLine(line: String, isHighlighted: Boolean) {
    val colors = currentAppThemeColors()
    // The line is parsed into IRC formatting runs and turned into an annotated string with
    // primaryText as the base colour. A marked line is drawn SemiBold.
    Text(
        ircFormattedAnnotatedString(IRCTextFormatter.parse(line), colors.primaryText),
        color = colors.primaryText,
        fontSize = 13.sp,
        fontWeight = if (isHighlighted) FontWeight.SemiBold else FontWeight.Normal
    )
}

/**
 * One row of the IRC colour chooser: swatch, colour name and a mark on the selected one.
 */
@Composable
internal fun SettingsIRCColorOptionRow(code: Int, selected: Boolean, onClick: () -> Unit) {
    val colors = currentAppThemeColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 8.dp)
            .testTag("irc_color_$code"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IRCColorSwatch(code)
        Spacer(modifier = Modifier.width(12.dp))
        // The name comes from ircColorOptions; a code outside that list shows its number, for
        // example 42 shows as "42".
        Text(
            ircColorOptions.firstOrNull { it.code == code }?.label ?: code.toString(),
            color = colors.primaryText,
            modifier = Modifier.weight(1f)
        )
        if (selected) {
            Text("✓", color = colors.primaryText, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun IRCColorSwatch(code: Int) {
    Box(
        modifier = Modifier
            .size(22.dp)
            .background(Color(IRCColor.resolveOrDefault(code, 0xFF000000.toInt())), CircleShape)
            .border(1.dp, currentAppThemeColors().border, CircleShape)
    )
}

/**
 * A colour setting: the row shows the current colour, a tap opens the chooser list.
 */
@Composable
private fun SettingsColorRow(title: String, code: Int, onSelect: (Int) -> Unit) {
    val colors = currentAppThemeColors()
    // Each colour row keeps its own chooser flag, so only the tapped setting's dialog opens.
    var showChooser by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showChooser = true }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = colors.primaryText, modifier = Modifier.weight(1f))
        IRCColorSwatch(code)
    }
    if (showChooser) {
        // The chooser lists codes in ircColorOptions order. The current code is passed in so its
        // row can be marked, and a pick closes the dialog before onSelect saves it.
        val codes = ircColorOptions.map { it.code }
        val itemContent = IrcColorChoiceItemContent(codes, code) {
            showChooser = false
            onSelect(it)
        }
        AlertDialog(
            onDismissRequest = { showChooser = false },
            confirmButton = {
                TextButton(
                    onClick = { showChooser = false },
                    content = ComposableSingletonsMainActivity.lambdaCancelSecondaryText
                )
            },
            title = { Text(title, color = colors.primaryText) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    items(
                        count = codes.size,
                        key = IrcColorChoiceItemKey({ it!! }, codes),
                        contentType = IrcColorChoiceItemContentType(IrcColorChoiceNoItemKey, codes)
                    ) { index ->
                        itemContent(this, index)
                    }
                }
            },
            containerColor = colors.cardBackground
        )
    }
}

@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        title,
        color = currentAppThemeColors().secondaryText,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 20.dp, bottom = 4.dp)
    )
}

@Composable
private fun SettingsNavRow(title: String, onClick: () -> Unit) {
    val colors = currentAppThemeColors()
    // The click sits on the whole column, so the divider strip under the row also reacts to taps.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = colors.primaryText, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Text("›", color = colors.mutedText, fontSize = 20.sp)
        }
        HorizontalDivider(color = colors.divider)
    }
}

@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The row owns the toggle and the Switch gets a null callback, so a tap anywhere on the row
    // flips the value once and the row is announced as one switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = currentAppThemeColors().primaryText, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The field keeps its own text, so what is typed stays as typed even when the saved value is
 * normalised (a cleared nick is saved as the default nick); each change is passed on at once.
 */
@Composable
private fun SettingsTextFieldRow(
    title: String,
    value: String,
    tag: String,
    password: Boolean = false,
    onValueChange: (String) -> Unit
) {
    var text by remember { mutableStateOf(value) }
    // Every keystroke is saved at once through onValueChange; singleLine keeps line breaks out of
    // the saved text, and the password flag masks the shown characters.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onValueChange(it)
        },
        label = { Text(title) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = appOutlinedTextFieldColors(),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag(tag)
    )
}

@Composable
private fun SettingsChoiceRow(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Text(
        title,
        color = currentAppThemeColors().primaryText,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp)
    )
    // The selection is found by comparing stored values; if selected matches none of them, no
    // option is marked.
    options.forEach { (value, label) ->
        SettingsRadioOption(label, selected == value) { onSelect(value) }
    }
}

@Composable
private fun SettingsRadioOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // As with the switch row, the whole row is selectable and the RadioButton only draws, so a tap
    // anywhere on the row picks the option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(label, color = currentAppThemeColors().primaryText)
    }
}
