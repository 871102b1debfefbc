/*
 * Builds the chat screen and the helpers it relies on: copying nick colour settings, finding a
 * target by name, putting IRC control codes in front of outgoing text, and formatting ban times.
 * DebugChatScreen keeps only UI state in remember blocks: panels, dialogs, composer text and
 * format, sent-line history and a scroll state per target. Every network action is handed to a
 * callback or a MainActivity function. Integer tick parameters work as one-shot signals: each
 * effect compares its tick with the last value it saw and acts only on a change. Dialogs are
 * chosen by string or enum state and sit outside the main column, so they overlay it.
 */
package com.seltenia.vaybeirc

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.seltenia.vaybeirc.ui.theme.VayBeIRCColors
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.drop

/**
 * Copies the eight nick colour fields across one by one, with no defaulting or checking of the
 * codes.
 */
internal fun buildNickColorSettings(appSettings: AppSettings): NickColorSettings {
    return NickColorSettings(
        ownerCode = appSettings.nickColorOwnerCode,
        adminCode = appSettings.nickColorAdminCode,
        opCode = appSettings.nickColorOpCode,
        halfOpCode = appSettings.nickColorHalfOpCode,
        voiceCode = appSettings.nickColorVoiceCode,
        normalCode = appSettings.nickColorNormalCode,
        ownNickColorMode = appSettings.ownNickColorMode,
        ownNickCustomColorCode = appSettings.ownNickCustomColorCode
    )
}

// Case-insensitive position of target; -1 when it is not open.
internal fun findTargetIndex(targets: List<String>, target: String): Int {
    // Both sides are trimmed before the case-insensitive compare, so an entry " #Chat" matches
    // "#chat". When entries differ only in case or spaces, the first one found wins.
    return targets.indexOfFirst { it.trim().equals(target.trim(), ignoreCase = true) }
}

/**
 * A target counts as a channel when its first character is #, &, + or !. For an empty string
 * firstOrNull gives null, and null compared with true gives false.
 */
private fun isChatChannelTarget(target: String): Boolean = target.firstOrNull()?.let { it in "#&+!" } == true

/**
 * Maps the stored font setting to a Compose font family. Unknown or empty names fall back to
 * FontFamily.Default and do not fail.
 */
private fun chatFontFamily(name: String): FontFamily {
    return when (name) {
        "serif" -> FontFamily.Serif
        "monospace" -> FontFamily.Monospace
        "cursive" -> FontFamily.Cursive
        "sans_serif" -> FontFamily.SansSerif
        else -> FontFamily.Default
    }
}

/**
 * The composer's colour and style as IRC control codes before the text. Commands go out as typed.
 * A background without a foreground uses 99, the default colour.
 */
internal fun applyComposerFormat(text: String, format: ChatComposerFormatState): String {
    // A leading slash marks a command, which has to reach onSendMessage as typed, so no codes are
    // added even when a format is active.
    if (text.startsWith("/")) return text
    val builder = StringBuilder()
    if (format.foregroundColorCode != null || format.backgroundColorCode != null) {
        // Codes are padded to two digits so that a digit at the start of the text is not read as
        // part of the code. Foreground 4 with background 1 gives control 3 followed by 04,01. A
        // background of 2 with no foreground gives 99,02.
        builder.append('\u0003').append((format.foregroundColorCode ?: 99).toString().padStart(2, '0'))
        format.backgroundColorCode?.let { builder.append(',').append(it.toString().padStart(2, '0')) }
    }
    // Bold, italic and underline use controls 2, 29 and 31 and always come after any colour
    // prefix. With everything set, the order is colour, bold, italic, underline, then the text.
    if (format.bold) builder.append('\u0002')
    if (format.italic) builder.append('\u001D')
    if (format.underline) builder.append('\u001F')
    return builder.append(text).toString()
}

// Ban times arrive as Unix seconds; anything else is shown as it came.
private fun banListTimeText(timestamp: String): String {
    // A value that is not a whole number comes back unchanged. Otherwise seconds are turned into
    // milliseconds for Date and formatted in the device's locale and time zone; 60 is one minute
    // after the epoch.
    val seconds = timestamp.toLongOrNull() ?: return timestamp
    return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(seconds * 1000))
}

/**
 * The chat: top bar, target bar, the active target's messages with the nick panel beside them,
 * the emoji panel and the composer.
 */
@Composable
internal fun DebugChatScreen(
    debugState: String,
    activeTarget: String,
    targets: List<String>,
    messagesByTarget: Map<String, List<VayBeIRCLine>>,
    targetAttentionStates: Map<String, TargetAttentionState>,
    nickItems: List<VayBeIRCNickItem>,
    currentNick: String,
    pingText: String,
    radioPlaying: Boolean,
    radioLoading: Boolean,
    connectionAlive: Boolean,
    pendingTargets: Set<String>,
    operLoggedIn: Boolean,
    privateMessagesClosed: Boolean,
    recallNextMessageTick: Int,
    recallPreviousMessageTick: Int,
    durtVisualTick: Int,
    themeMode: String,
    appearanceFontFamily: String,
    appearanceMessageFontSizeSp: Int,
    appearanceTimestampFormat: String,
    appearanceShowTimestamps: Boolean,
    appearanceOwnMessageColorCode: Int,
    appearanceSendOwnMessageColorToIRC: Boolean,
    nickColorSettings: NickColorSettings,
    banListLoading: Boolean,
    banListChannel: String,
    banListEntries: List<VayBeIRCBanListEntry>,
    onSendMessage: (String) -> Unit,
    onSendMessageToTarget: (String, String) -> Unit,
    onSelectTarget: (String) -> Unit,
    onCloseTarget: (String) -> Unit,
    onSendTargetCommand: (String, String) -> Unit,
    onWhois: (String) -> Unit,
    onOpenPrivate: (String) -> Unit,
    onSetAway: (String) -> Unit,
    onChangeNick: (String) -> Unit,
    onJoinChannel: (String) -> Unit,
    onPartChannel: (String) -> Unit,
    onRequestBanList: (String) -> Unit,
    onRemoveBan: (VayBeIRCBanListEntry) -> Unit,
    onNickAction: (channel: String, nick: String, action: String, item: VayBeIRCNickItem) -> Unit,
    onSetOwnMessageColor: (Int) -> Unit,
    onSendCtcp: (String) -> Unit,
    onToggleRadio: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onHideBanList: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    activity: MainActivity
) {
    val themeColors = getAppThemeColors(themeMode)
    val context = LocalContext.current
    // Loaded on the first composition and kept across recompositions. Children get the list
    // through LocalAnimatedEmojiItems as well as through the emoji panel parameter.
    val animatedEmojiItems = remember { loadAnimatedEmojiItems(context) }
    // Keyed on the setting, so a new font name is mapped again, while recompositions with the same
    // name reuse the family.
    val messageFontFamily = remember(appearanceFontFamily) { chatFontFamily(appearanceFontFamily) }
    val messageFontSize = appearanceMessageFontSizeSp.sp

    // These three are kept as MutableState objects, not delegated vars, because the objects
    // themselves are passed to the target row, the drag handler and the tap handler below, and all
    // of them share the same state.
    val nickPanelOpen = remember { mutableStateOf(false) }
    val selectedNickForActionMenu = remember { mutableStateOf("") }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val horizontalDragAmount = remember { mutableStateOf(0f) }
    // Passed to DebugChatLineRow. The effects below open any non-blank value and set it back to an
    // empty string, which means nothing is pending.
    val pendingOpenUrl = remember { mutableStateOf("") }
    val pendingOpenEmail = remember { mutableStateOf("") }
    // Only the key set reaches the nick panel, as temporaryBlockedNickSet. The map itself is
    // handed to MainActivity.blockNick and unblockNick, and to the disconnect check.
    val temporaryBlockedNickMap = remember { mutableStateMapOf<String, String>() }
    // Holds the nick action waiting for confirmation. Setting it back to a default instance is how
    // the confirmation dialog closes.
    var pendingDangerAction by remember { mutableStateOf(PendingNickDangerAction()) }
    var menuExpanded by remember { mutableStateOf(false) }
    var showBanList by remember { mutableStateOf(false) }
    // "join", "nick", "away" or "ctcp" while an input dialog is open.
    var inputDialog by remember { mutableStateOf("") }
    var inputDialogText by remember { mutableStateOf("") }
    // "fg", "bg" or "own" while the colour chooser is open.
    var colorDialog by remember { mutableStateOf("") }
    var showFormatBar by remember { mutableStateOf(false) }
    var composerFormat by remember { mutableStateOf(ChatComposerFormatState()) }
    var composerValue by remember { mutableStateOf(TextFieldValue("")) }
    // Keeps the text exactly as typed, before any format codes are added, so recalled lines
    // contain no control characters.
    val sentMessages = remember { mutableStateListOf<String>() }
    // -1 means the composer is not showing a recalled line. Any other value is an index into
    // sentMessages.
    var recallIndex by remember { mutableIntStateOf(-1) }

    // Temporary blocks are dropped when the connection is lost.
    val runtimeState = VayBeIRCRuntimeStore.state.collectAsState()
    // Keyed on connectionAlive, so the check runs on the first composition and again on every
    // change of connection state, with the collected runtime state passed along.
    LaunchedEffect(connectionAlive) {
        clearBlockedNicksWhenDisconnected(temporaryBlockedNickMap, runtimeState)
    }

    // A tapped link or address is opened once and the pending value cleared.
    LaunchedEffect(pendingOpenUrl.value) {
        // The value is read inside the effect. A blank value does nothing, so the reset to an
        // empty string below does not open anything.
        val url = pendingOpenUrl.value
        if (url.isNotBlank()) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                // No app opens this link.
            }
            // The value is cleared even when no app could open the link. Tapping the same link
            // again then changes the state and starts the effect anew.
            pendingOpenUrl.value = ""
        }
    }
    LaunchedEffect(pendingOpenEmail.value) {
        val email = pendingOpenEmail.value
        if (email.isNotBlank()) {
            try {
                // Sent as a mailto URI with ACTION_SENDTO, so the system offers apps that compose
                // mail.
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
            } catch (e: ActivityNotFoundException) {
                // No mail app is installed.
            }
            pendingOpenEmail.value = ""
        }
    }

    // Ticks seen before this screen was shown are not replayed.
    val seenDurtTick = remember { mutableIntStateOf(durtVisualTick) }
    val shakeOffset = remember { Animatable(0f) }
    LaunchedEffect(durtVisualTick) {
        // The effect also runs on the first composition. Because the seen tick starts equal to the
        // current one, this check stops a shake at that point.
        if (durtVisualTick != seenDurtTick.intValue) {
            seenDurtTick.intValue = durtVisualTick
            // Four swings to +14 and -14 pixels at 35 ms each, then a return to 0, take 9 × 35 =
            // 315 ms in all.
            repeat(4) {
                shakeOffset.animateTo(14f, tween(35))
                shakeOffset.animateTo(-14f, tween(35))
            }
            shakeOffset.animateTo(0f, tween(35))
        }
    }

    // Puts the cursor after the last character, so a recalled line can be edited or extended
    // straight away.
    fun setComposerText(text: String) {
        composerValue = TextFieldValue(text, TextRange(text.length))
    }

    // Volume up recalls older sent messages, volume down newer ones and finally an empty field.
    val seenRecallPreviousTick = remember { mutableIntStateOf(recallPreviousMessageTick) }
    LaunchedEffect(recallPreviousMessageTick) {
        if (recallPreviousMessageTick != seenRecallPreviousTick.intValue) {
            seenRecallPreviousTick.intValue = recallPreviousMessageTick
            if (sentMessages.isNotEmpty()) {
                // From -1 the newest entry is taken. Each later press moves one line older and
                // stops at index 0. With three sent lines, presses show indexes 2, 1 and 0, and a
                // fourth press stays on 0.
                recallIndex = if (recallIndex < 0) sentMessages.lastIndex else (recallIndex - 1).coerceAtLeast(0)
                setComposerText(sentMessages[recallIndex])
            }
        }
    }
    val seenRecallNextTick = remember { mutableIntStateOf(recallNextMessageTick) }
    LaunchedEffect(recallNextMessageTick) {
        if (recallNextMessageTick != seenRecallNextTick.intValue) {
            seenRecallNextTick.intValue = recallNextMessageTick
            // Acts only while a recalled line is shown. At -1 a next tick is ignored, so a draft
            // the user is typing is kept.
            if (recallIndex >= 0) {
                recallIndex++
                if (recallIndex > sentMessages.lastIndex) {
                    recallIndex = -1
                    setComposerText("")
                } else {
                    setComposerText(sentMessages[recallIndex])
                }
            }
        }
    }

    fun insertIntoComposer(insert: String) {
        // min and max handle a selection made in either direction, and the inserted text replaces
        // it. With no selection both equal the cursor: "ab" with the cursor at 1 plus ":)" gives
        // "a:)b" with the cursor at 3.
        val start = composerValue.selection.min
        val end = composerValue.selection.max
        val text = composerValue.text.substring(0, start) + insert + composerValue.text.substring(end)
        composerValue = TextFieldValue(text, TextRange(start + insert.length))
    }

    fun sendComposerText() {
        val text = composerValue.text
        // Blank input sends nothing and adds nothing to the history.
        if (text.isBlank()) return
        // The format state is not reset after sending, so colours and styles stay on for the
        // following messages until Sıfırla is pressed.
        onSendMessage(applyComposerFormat(text, composerFormat))
        sentMessages.add(text)
        // Sending ends any recall, so the next volume-up press starts again from the newest line,
        // which is the one just sent.
        recallIndex = -1
        setComposerText("")
    }

    // Alpha goes from 1 to 0.25 and back in 600 ms halves, a 1.2 s cycle. It is handed to the
    // target row.
    val blinkAlpha = rememberInfiniteTransition(label = "targetBlink").animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "targetBlinkAlpha"
    )

    // Joins still waiting for the server are shown after the open targets.
    val barTargets = targets + pendingTargets.filter { pending -> findTargetIndex(targets, pending) < 0 }
    val activeIsChannel = isChatChannelTarget(activeTarget)
    // The trimmed, lowercased name is the key for the scroll state, so "#Chat" and "#chat " share
    // one list position.
    val pageKey = activeTarget.trim().lowercase()
    // The exact key is tried first, then a case-insensitive match. A target with no messages gets
    // an empty list instead of null.
    val pageMessages = messagesByTarget[activeTarget]
        ?: messagesByTarget.entries.firstOrNull { it.key.equals(activeTarget, ignoreCase = true) }?.value
        ?: emptyList()

    // Scroll states live in a plain map, not in snapshot state, so adding one during composition
    // causes no recomposition. Each page keeps its position while other targets are shown.
    val messageListStatesByTarget = remember { mutableMapOf<String, LazyListState>() }
    LaunchedEffect(targets) {
        // Receives the same trim-and-lowercase key used for pageKey, so entries are matched to the
        // open targets in the same way.
        removeStaleMessageListStates(targets, messageListStatesByTarget) { it.trim().lowercase() }
    }
    // getOrPut creates the state the first time a target is shown. A target shown again gets back
    // its stored position.
    val pageListState = messageListStatesByTarget.getOrPut(pageKey) { LazyListState() }
    // Auto-scroll stops while the user has scrolled up from the latest message. Only the end of a
    // scroll counts: a page shown again with lines that came meanwhile still follows the latest.
    val autoScrollLocked = remember(pageKey) { mutableStateOf(false) }
    // drop(1) skips the value present when collecting starts. When a scroll ends, the lock is set
    // exactly when the list can still move forward, meaning the user stopped above the bottom.
    LaunchedEffect(pageListState) {
        snapshotFlow { pageListState.isScrollInProgress }.drop(1).collect { inProgress ->
            if (!inProgress) autoScrollLocked.value = pageListState.canScrollForward
        }
    }
    // Runs again when the page changes or its line count changes. The lock state is passed along
    // with the list state.
    LaunchedEffect(pageKey, pageMessages.size) {
        scrollPageToLatest(pageMessages, pageListState, autoScrollLocked)
    }

    // Own privilege comes from the prefix of the nick list entry matching currentNick, compared
    // case-insensitively. If the nick is not in the list, an empty prefix is passed.
    val ownPrivilegeLevel = nickMenuPrivilegeLevel(
        nickItems.firstOrNull { it.nick.equals(currentNick, ignoreCase = true) }?.prefix.orEmpty()
    )

    // Everything below, dialogs included, reads the palette and emoji items from these locals, not
    // from parameters.
    CompositionLocalProvider(
        LocalAppThemeColors provides themeColors,
        LocalAnimatedEmojiItems provides animatedEmojiItems
    ) {
        // The offset lambda reads shakeOffset during placement, so the shake moves the whole
        // screen without recomposing on each frame. Because it comes before the insets padding,
        // the padding moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(themeColors.screenBackground)
                .offset { IntOffset(shakeOffset.value.roundToInt(), 0) }
                .systemBarsPadding()
                .imePadding()
        ) {
            // Top bar
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(VayBeIRCColors.Background)
                    .padding(start = 10.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("$debugState · $currentNick", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("Ping: $pingText", color = Color.LightGray, fontSize = 12.sp)
                }
                // The nick toggle is shown only for channels. Toggling also clears any open nick
                // action menu.
                if (activeIsChannel) {
                    TextButton(onClick = {
                        nickPanelOpen.value = !nickPanelOpen.value
                        selectedNickForActionMenu.value = ""
                    }) {
                        Text("Nickler", color = Color.White)
                    }
                }
                // A spinner takes the place of the radio button while loading, so the button
                // cannot be pressed during that time.
                if (radioLoading) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                } else {
                    TextButton(onClick = onToggleRadio) {
                        Text(if (radioPlaying) "Radyo ■" else "Radyo ▶", color = Color.White)
                    }
                }
                Box {
                    // Every menu item first sets menuExpanded to false, so the menu closes before
                    // its action runs or its dialog opens.
                    IconButton(onClick = { menuExpanded = true }, content = ComposableSingletonsMainActivity.lambdaMenuIcon)
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(text = { Text("Yeniden Bağlan") }, onClick = { menuExpanded = false; onReconnect() })
                        DropdownMenuItem(text = { Text("Bağlantıyı Kes") }, onClick = { menuExpanded = false; onDisconnect() })
                        // Input dialogs open with an empty field. The type string picks both the
                        // dialog title and the callback run on confirm.
                        DropdownMenuItem(text = { Text("Kanala Katıl") }, onClick = { menuExpanded = false; inputDialogText = ""; inputDialog = "join" })
                        DropdownMenuItem(text = { Text("Nick Değiştir") }, onClick = { menuExpanded = false; inputDialogText = ""; inputDialog = "nick" })
                        DropdownMenuItem(text = { Text("Away") }, onClick = { menuExpanded = false; inputDialogText = ""; inputDialog = "away" })
                        DropdownMenuItem(text = { Text("CTCP") }, onClick = { menuExpanded = false; inputDialogText = ""; inputDialog = "ctcp" })
                        if (activeIsChannel) {
                            // The dialog opens at once and the list is requested. The dialog shows
                            // a spinner until banListLoading becomes false.
                            DropdownMenuItem(text = { Text("Ban Listesi") }, onClick = {
                                menuExpanded = false
                                showBanList = true
                                onRequestBanList(activeTarget)
                            })
                        }
                        DropdownMenuItem(text = { Text("Mesaj Rengi") }, onClick = { menuExpanded = false; colorDialog = "own" })
                        DropdownMenuItem(text = { Text("Ayarlar") }, onClick = { menuExpanded = false; onOpenSettings() })
                        DropdownMenuItem(text = { Text("Hakkında") }, onClick = { menuExpanded = false; onOpenAbout() })
                        DropdownMenuItem(text = { Text("Çıkış") }, onClick = { menuExpanded = false; MainActivity.exitAppFromChat(activity) })
                    }
                }
            }

            // Target bar; a long press parts a channel or closes a private chat.
            val targetRow = DebugChatTargetRow(
                barTargets,
                activeTarget,
                targetAttentionStates,
                nickPanelOpen,
                { target -> if (isChatChannelTarget(target)) onPartChannel(target) else onCloseTarget(target) },
                selectedNickForActionMenu,
                onSelectTarget,
                blinkAlpha,
                !connectionAlive
            )
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(VayBeIRCColors.Background)
            ) {
                // Each item calls the row builder with its LazyItemScope and index, so barTargets
                // here and the list given to DebugChatTargetRow have to be the same list for the
                // indexes to match.
                items(count = barTargets.size) { index -> targetRow(this, index) }
            }

            // Messages of the active target, with the nick panel beside them
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The first pointerInput is keyed on the target list and the active target, so its
                // handler restarts with fresh values when either changes. The second is keyed on
                // Unit and keeps running for as long as the Box is shown.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .pointerInput(
                            barTargets to activeTarget,
                            DragSelectTargetHandler(
                                horizontalDragAmount,
                                barTargets,
                                activeTarget,
                                onSelectTarget,
                                nickPanelOpen,
                                selectedNickForActionMenu,
                                showEmojiPanel
                            )
                        )
                        .pointerInput(Unit, TapToCloseEmojiPanelHandler(showEmojiPanel))
                ) {
                    // Rows receive the pending link and address states that the effects near the
                    // top consume, plus the appearance settings for font, size and timestamps.
                    val lineRow = DebugChatLineRow(
                        pageMessages,
                        themeMode,
                        messageFontFamily,
                        messageFontSize,
                        appearanceTimestampFormat,
                        appearanceShowTimestamps,
                        currentNick,
                        nickColorSettings,
                        themeColors,
                        pendingOpenUrl,
                        pendingOpenEmail
                    )
                    LazyColumn(state = pageListState, modifier = Modifier.fillMaxSize()) {
                        // Items are keyed by each line's id, so existing lines keep their item
                        // state as new lines are added.
                        items(
                            count = pageMessages.size,
                            key = DebugChatItemKey({ (it as VayBeIRCLine).id }, pageMessages),
                            contentType = DebugChatItemContentType(DebugChatNoItemKey, pageMessages),
                            itemContent = { index -> lineRow(this, index) }
                        )
                    }
                }
                // The flag alone does not decide this: on a private target activeIsChannel hides
                // the panel even while the flag is still true.
                if (nickPanelOpen.value && activeIsChannel) {
                    // A single tap selects a nick's action menu, and tapping the same nick again
                    // in any case closes it. A double tap and the private action both close the
                    // panel and open a private chat. Kill, zline, kick and kick+ban only store a
                    // pending action for the confirmation dialog; other extra actions go straight
                    // to onNickAction. If the nick is no longer in the list, a bare item holding
                    // just the nick is used.
                    val nickListItemContent = NickListItemContent(
                        items = nickItems,
                        expandedNickActionMenuNick = selectedNickForActionMenu.value.ifBlank { null },
                        nickItems = nickItems,
                        themeMode = themeMode,
                        currentNick = currentNick,
                        nickColorSettings = nickColorSettings,
                        nickListTextStyle = TextStyle(fontFamily = messageFontFamily, fontSize = messageFontSize),
                        onNickClicked = { item ->
                            selectedNickForActionMenu.value =
                                if (selectedNickForActionMenu.value.equals(item.nick, ignoreCase = true)) "" else item.nick
                        },
                        onNickDoubleClicked = { item ->
                            nickPanelOpen.value = false
                            selectedNickForActionMenu.value = ""
                            onOpenPrivate(item.nick)
                        },
                        fontFamily = messageFontFamily,
                        fontSize = messageFontSize,
                        temporaryBlockedNickSet = temporaryBlockedNickMap.keys.toSet(),
                        currentNickPrivilegeLevel = ownPrivilegeLevel,
                        operLoggedIn = operLoggedIn,
                        channelName = activeTarget,
                        onNickPrivateClicked = { item ->
                            nickPanelOpen.value = false
                            selectedNickForActionMenu.value = ""
                            onOpenPrivate(item.nick)
                        },
                        onNickDurtClicked = { item -> MainActivity.sendDurt(activity, item.nick) },
                        onNickWhoisClicked = { item -> onWhois(item.nick) },
                        onNickInfoClicked = { item -> MainActivity.requestNickInfo(activity, item.nick) },
                        onNickTempBlockClicked = { item -> MainActivity.blockNick(temporaryBlockedNickMap, activity, item.nick) },
                        onNickTempUnblockClicked = { item -> MainActivity.unblockNick(temporaryBlockedNickMap, activity, item.nick) },
                        onNickKillClicked = { item ->
                            pendingDangerAction = PendingNickDangerAction(PendingNickDangerActionType.KILL, item.nick, activeTarget, item)
                        },
                        onNickZlineClicked = { item ->
                            pendingDangerAction = PendingNickDangerAction(PendingNickDangerActionType.ZLINE, item.nick, activeTarget, item)
                        },
                        onNickExtraActionClicked = { extraAction, channelName, nick ->
                            val item = nickItems.firstOrNull { it.nick.equals(nick, ignoreCase = true) } ?: VayBeIRCNickItem(nick)
                            when (extraAction) {
                                "Kick At" -> pendingDangerAction =
                                    PendingNickDangerAction(PendingNickDangerActionType.KICK, nick, channelName, item)
                                "Kick+Ban At" -> pendingDangerAction =
                                    PendingNickDangerAction(PendingNickDangerActionType.KICK_BAN, nick, channelName, item)
                                else -> onNickAction(channelName, nick, extraAction, item)
                            }
                        }
                    )
                    LazyColumn(
                        modifier = Modifier
                            .width(190.dp)
                            .fillMaxHeight()
                            .background(themeColors.cardBackground)
                            .border(1.dp, themeColors.border)
                    ) {
                        // Items are keyed by nick, so each entry keeps its item state when the
                        // list is reordered.
                        items(
                            count = nickItems.size,
                            key = NickEntryKeyFunction({ _, item -> (item as VayBeIRCNickItem).nick }, nickItems),
                            contentType = NickEntryContentTypeFunction(nickItems),
                            itemContent = { index -> nickListItemContent(this, index) }
                        )
                    }
                }
            }

            // Both kinds of emoji are inserted at the cursor and replace any selection: the plain
            // ones as their insert text, the animated ones as their code.
            if (showEmojiPanel.value) {
                ChatEmojiPanel(
                    themeMode = themeMode,
                    animatedEmojiItems = animatedEmojiItems,
                    onEmojiClick = { item -> insertIntoComposer(item.insertText) },
                    onAnimatedEmojiClick = { item -> insertIntoComposer(item.code) }
                )
            }

            // Format bar: bold, italic, underline, colours
            if (showFormatBar) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(themeColors.cardBackground)
                ) {
                    // Each toggle copies the format state with one flag flipped. While a style is
                    // on, its letter is drawn in the primary colour.
                    TextButton(onClick = { composerFormat = composerFormat.copy(bold = !composerFormat.bold) }) {
                        Text("B", fontWeight = FontWeight.Bold, color = if (composerFormat.bold) themeColors.primary else themeColors.secondaryText)
                    }
                    TextButton(onClick = { composerFormat = composerFormat.copy(italic = !composerFormat.italic) }) {
                        Text("I", color = if (composerFormat.italic) themeColors.primary else themeColors.secondaryText)
                    }
                    TextButton(onClick = { composerFormat = composerFormat.copy(underline = !composerFormat.underline) }) {
                        Text("U", color = if (composerFormat.underline) themeColors.primary else themeColors.secondaryText)
                    }
                    // The colour buttons tint their label with the chosen code through ircColor,
                    // falling back to the secondary text colour when no code is set.
                    TextButton(onClick = { colorDialog = "fg" }) {
                        Text(
                            "Renk",
                            color = composerFormat.foregroundColorCode?.let { ircColor(it, themeColors.secondaryText) } ?: themeColors.secondaryText
                        )
                    }
                    TextButton(onClick = { colorDialog = "bg" }) {
                        Text(
                            "Zemin",
                            color = composerFormat.backgroundColorCode?.let { ircColor(it, themeColors.secondaryText) } ?: themeColors.secondaryText
                        )
                    }
                    // Replaces the whole format with a default instance, with no per-field reset.
                    TextButton(onClick = { composerFormat = ChatComposerFormatState() }) {
                        Text("Sıfırla", color = themeColors.secondaryText)
                    }
                }
            }

            // Composer
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(themeColors.inputBackground)
            ) {
                TextButton(onClick = { showEmojiPanel.value = !showEmojiPanel.value }) {
                    Text("😀", fontSize = 20.sp)
                }
                TextButton(onClick = { showFormatBar = !showFormatBar }) {
                    Text("A", fontWeight = FontWeight.Bold, color = themeColors.secondaryText)
                }
                // The keyboard's Send action and the button both call sendComposerText, so
                // formatting, history and clearing work the same way on both paths.
                TextField(
                    value = composerValue,
                    onValueChange = { composerValue = it },
                    placeholder = { Text(activeTarget) },
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { sendComposerText() }),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("composer")
                )
                Button(
                    onClick = { sendComposerText() },
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .testTag("send")
                ) {
                    Text("Gönder")
                }
            }
        }

        // Kill, zline, kick and kick+ban are confirmed first.
        if (pendingDangerAction.type != PendingNickDangerActionType.NONE) {
            // The action is copied into a local first, because closeDangerDialog resets the state
            // before the confirm branch reads the type and the nick.
            val action = pendingDangerAction
            val closeDangerDialog = { pendingDangerAction = PendingNickDangerAction() }
            // NONE cannot get here because of the check above. It is listed only because a when
            // over the enum used as a value has to cover every case.
            val actionName = when (action.type) {
                PendingNickDangerActionType.KILL -> "Kill"
                PendingNickDangerActionType.ZLINE -> "Zline"
                PendingNickDangerActionType.KICK -> "Kick At"
                PendingNickDangerActionType.KICK_BAN -> "Kick+Ban At"
                PendingNickDangerActionType.NONE -> ""
            }
            AlertDialog(
                onDismissRequest = closeDangerDialog,
                confirmButton = {
                    TextButton(
                        onClick = {
                            closeDangerDialog()
                            when (action.type) {
                                // Kill and zline go to MainActivity with just the nick. Kick and
                                // kick+ban go back through onNickAction, with actionName equal to
                                // the extra-action names that opened this dialog.
                                PendingNickDangerActionType.KILL -> MainActivity.sendKill(activity, action.nick)
                                PendingNickDangerActionType.ZLINE -> MainActivity.sendZline(activity, action.nick)
                                PendingNickDangerActionType.KICK, PendingNickDangerActionType.KICK_BAN ->
                                    onNickAction(action.channel, action.nick, actionName, action.targetItem ?: VayBeIRCNickItem(action.nick))
                                PendingNickDangerActionType.NONE -> Unit
                            }
                        },
                        content = ComposableSingletonsMainActivity.lambdaApplyText
                    )
                },
                dismissButton = {
                    TextButton(onClick = closeDangerDialog, content = ComposableSingletonsMainActivity.lambdaCancelText)
                },
                title = { Text(actionName) },
                text = { Text("${action.nick} için $actionName uygulansın mı?") },
                containerColor = getDialogContainerColor(themeMode)
            )
        }

        // Join, nick, away and CTCP take one line of text.
        if (inputDialog.isNotEmpty()) {
            // Closing only clears the type. The text is emptied by the menu item that opens the
            // dialog the next time.
            val closeInputDialog = { inputDialog = "" }
            // On confirm the text is trimmed. Join, nick and CTCP ignore an empty result, while
            // away sends it even when empty. The dialog closes in every case.
            AlertDialog(
                onDismissRequest = closeInputDialog,
                confirmButton = {
                    TextButton(
                        onClick = {
                            val text = inputDialogText.trim()
                            when (inputDialog) {
                                "join" -> if (text.isNotEmpty()) onJoinChannel(text)
                                "nick" -> if (text.isNotEmpty()) onChangeNick(text)
                                "away" -> onSetAway(text)
                                "ctcp" -> if (text.isNotEmpty()) onSendCtcp(text)
                            }
                            closeInputDialog()
                        },
                        content = ComposableSingletonsMainActivity.lambdaApplyText
                    )
                },
                dismissButton = {
                    TextButton(onClick = closeInputDialog, content = ComposableSingletonsMainActivity.lambdaCancelText)
                },
                title = {
                    Text(
                        when (inputDialog) {
                            "join" -> "Kanala Katıl"
                            "nick" -> "Nick Değiştir"
                            "away" -> "Away Mesajı"
                            else -> "CTCP (nick istek)"
                        }
                    )
                },
                text = {
                    TextField(
                        value = inputDialogText,
                        onValueChange = { inputDialogText = it },
                        singleLine = true,
                        modifier = Modifier.testTag("chatInputDialogField")
                    )
                },
                containerColor = getDialogContainerColor(themeMode)
            )
        }

        // Colour chooser for the composer's foreground or background, or the own message colour
        if (colorDialog.isNotEmpty()) {
            // Offers codes 0 to 15. Because it is remembered inside the condition, the list is
            // dropped when the dialog closes and built again when it reopens.
            val colorCodes = remember { (0..15).toList() }
            // -1 stands for no composer colour chosen and matches none of 0 to 15, so nothing
            // shows as selected. The own message colour always has a code.
            val selectedCode = when (colorDialog) {
                "fg" -> composerFormat.foregroundColorCode ?: -1
                "bg" -> composerFormat.backgroundColorCode ?: -1
                else -> appearanceOwnMessageColorCode
            }
            // One chooser serves three purposes: composer foreground, composer background and own
            // message colour. Picking a code applies it and closes the dialog.
            val onColorSelect: (Int) -> Unit = { code ->
                when (colorDialog) {
                    "fg" -> composerFormat = composerFormat.copy(foregroundColorCode = code)
                    "bg" -> composerFormat = composerFormat.copy(backgroundColorCode = code)
                    else -> onSetOwnMessageColor(code)
                }
                colorDialog = ""
            }
            // There is no apply step, since choosing a colour applies it at once. The only button
            // cancels.
            AlertDialog(
                onDismissRequest = { colorDialog = "" },
                confirmButton = {
                    TextButton(onClick = { colorDialog = "" }, content = ComposableSingletonsMainActivity.lambdaCancelText)
                },
                title = { Text(if (colorDialog == "bg") "Zemin Rengi" else "Yazı Rengi") },
                text = {
                    val colorChoiceItemContent = IrcColorChoiceItemContent(colorCodes, selectedCode, onColorSelect)
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(
                            count = colorCodes.size,
                            key = IrcColorChoiceItemKey({ it as Int }, colorCodes),
                            contentType = IrcColorChoiceItemContentType(IrcColorChoiceNoItemKey, colorCodes),
                            itemContent = { index -> colorChoiceItemContent(this, index) }
                        )
                    }
                },
                containerColor = getDialogContainerColor(themeMode)
            )
        }

        // Ban list of the channel asked for, with a remove button per entry
        if (showBanList) {
            // Closing hides the dialog here and also tells the caller through onHideBanList.
            val closeBanList = {
                showBanList = false
                onHideBanList()
            }
            AlertDialog(
                onDismissRequest = closeBanList,
                confirmButton = {
                    TextButton(onClick = closeBanList) { Text("Kapat") }
                },
                title = { Text("Ban Listesi $banListChannel") },
                text = {
                    when {
                        // Loading is checked before emptiness, so a request in progress shows the
                        // spinner, not the empty message.
                        banListLoading -> CircularProgressIndicator()
                        banListEntries.isEmpty() -> Text("Ban yok")
                        else -> LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                            // Removal is left to onRemoveBan. The row stays until the caller
                            // passes a new banListEntries.
                            items(banListEntries) { entry ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(entry.mask, color = themeColors.primaryText)
                                        Text(
                                            "${entry.setter} · ${banListTimeText(entry.timestamp)}",
                                            color = themeColors.secondaryText,
                                            fontSize = 12.sp
                                        )
                                    }
                                    TextButton(
                                        onClick = { onRemoveBan(entry) },
                                        content = ComposableSingletonsMainActivity.lambdaRemoveText
                                    )
                                }
                            }
                        }
                    }
                },
                containerColor = getDialogContainerColor(themeMode)
            )
        }
    }
}
