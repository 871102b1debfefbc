/*
 * Draws one row of the nick list and the inline action menu that opens under a row.
 * nickMenuPrivilegeLevel turns the user's own channel prefix into a level. nickExtraActionLabels
 * turns that level and the target's modes into the EXTRA labels. NickInlineActionMenu uses those
 * labels both to decide whether to offer "Ekstra ›" and to fill the submenu, and it sends a chosen
 * label to onExtra together with the channel name and the selected nick. The row and the menu only
 * report taps: which row is open, and what each action does, is left to the caller's callbacks.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * The privilege of a channel prefix, highest mode first: "~" founder, "&" SOP, "@" OP, "%" HalfOP,
 * "+" voice.
 */
internal fun nickMenuPrivilegeLevel(prefix: String): NickMenuPrivilegeLevel {
    // The branches are tried in order, so the first rank that matches wins: "@+" gives OP, "~@"
    // gives FOUNDER, and an empty prefix falls through to USER.
    return when {
        prefix.contains('~') -> NickMenuPrivilegeLevel.FOUNDER
        prefix.contains('&') -> NickMenuPrivilegeLevel.SOP
        prefix.contains('@') -> NickMenuPrivilegeLevel.OP
        prefix.contains('%') -> NickMenuPrivilegeLevel.HALFOP
        prefix.contains('+') -> NickMenuPrivilegeLevel.VOICE
        else -> NickMenuPrivilegeLevel.USER
    }
}

/**
 * The EXTRA submenu labels the user's privilege allows. Kick labels are matched exactly and mode
 * labels by their "Mode (+x) " start in sendExtraActionForNick; "Al" removes a mode the nick has,
 * "Ver" gives it.
 */
internal fun nickExtraActionLabels(level: NickMenuPrivilegeLevel, item: VayBeIRCNickItem): List<String> {
    // Modes are checked as single characters in item.modes. If the target's modes contain 'v', the
    // voice label becomes "Voice (+v) Al"; otherwise it becomes "Voice (+v) Ver".
    fun toggleLabel(label: String, mode: Char): String = label + if (item.modes.contains(mode)) "Al" else "Ver"
    return buildList {
        // Enum comparison follows the declaration order of NickMenuPrivilegeLevel, so each higher
        // tier also receives the entries of the tiers below it. A USER level gets an empty list,
        // which hides "Ekstra ›" in the menu.
        if (level >= NickMenuPrivilegeLevel.HALFOP) {
            add("Kick At")
            add("Kick+Ban At")
            add(toggleLabel("Voice (+v) ", 'v'))
        }
        if (level >= NickMenuPrivilegeLevel.OP) {
            add(toggleLabel("HalfOP (+h) ", 'h'))
            add(toggleLabel("OP (+o) ", 'o'))
        }
        // The SOP and owner toggles are added only from FOUNDER on. A SOP level stops at the OP
        // tier's entries, as long as SOP is declared before FOUNDER.
        if (level >= NickMenuPrivilegeLevel.FOUNDER) {
            add(toggleLabel("SOP (+a) ", 'a'))
            add(toggleLabel("Owner (+q) ", 'q'))
        }
    }
}

/**
 * One nick: its prefix and nick in the rank colour. A tap opens the inline menu, a double tap a
 * private chat.
 */
@Composable
internal fun NickListRow(
    item: VayBeIRCNickItem,
    showDivider: Boolean,
    isMenuOpen: Boolean,
    themeMode: String,
    currentNick: String,
    nickColorSettings: NickColorSettings,
    nickListTextStyle: TextStyle,
    onNickClicked: (VayBeIRCNickItem) -> Unit,
    onNickDoubleClicked: (VayBeIRCNickItem) -> Unit
) {
    val themeColors = getAppThemeColors(themeMode)
    // nickColorCode picks an IRC colour code from the rank prefix, the nick, the user's own nick
    // and the colour settings. ircColor turns that code into a Compose colour, with the theme's
    // primaryText passed as its second argument.
    val nickColor = ircColor(
        nickColorCode(item.prefix, item.nick, currentNick, nickColorSettings),
        themeColors.primaryText
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        // The prefix is printed glued to the nick, for example "@" + "ali" shows as "@ali".
        // Padding comes after combinedClickable, so the padded area is part of the tap target.
        Text(
            text = item.prefix + item.nick,
            color = nickColor,
            style = nickListTextStyle,
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isMenuOpen) themeColors.inputBackground else Color.Transparent)
                .combinedClickable(
                    onClick = { onNickClicked(item) },
                    onDoubleClick = { onNickDoubleClicked(item) }
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
        )
        // The caller decides whether a divider is drawn, so it can leave one out, for example on
        // the last row.
        if (showDivider) {
            HorizontalDivider(color = themeColors.divider)
        }
    }
}

/**
 * One full-width tappable menu line. Padding is applied inside clickable, so the whole padded line
 * reacts to taps, and its 18dp horizontal inset indents the entries past the row's 10dp.
 */
@Composable
private fun NickMenuActionText(
    label: String,
    color: Color,
    fontFamily: FontFamily,
    fontSizeSp: TextUnit,
    onClick: () -> Unit
) {
    Text(
        text = label,
        color = color,
        fontFamily = fontFamily,
        fontSize = fontSizeSp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 5.dp)
    )
}

/**
 * Actions for the selected nick, under its row. EXTRA holds the channel actions the user's
 * privilege allows; kill and zline need an oper login.
 */
@Composable
internal fun NickInlineActionMenu(
    selectedNick: String,
    themeMode: String,
    fontFamily: FontFamily,
    fontSizeSp: TextUnit,
    isTargetTemporaryBlocked: Boolean,
    currentNickPrivilegeLevel: NickMenuPrivilegeLevel,
    operLoggedIn: Boolean,
    currentChannelName: String,
    targetItem: VayBeIRCNickItem,
    showDivider: Boolean,
    onPrivate: (VayBeIRCNickItem) -> Unit,
    onDurt: (VayBeIRCNickItem) -> Unit,
    onWhois: (VayBeIRCNickItem) -> Unit,
    onInfo: (VayBeIRCNickItem) -> Unit,
    onTempBlock: (VayBeIRCNickItem) -> Unit,
    onTempUnblock: (VayBeIRCNickItem) -> Unit,
    onKill: (VayBeIRCNickItem) -> Unit,
    onZline: (VayBeIRCNickItem) -> Unit,
    onExtra: (extraAction: String, channelName: String, nick: String) -> Unit
) {
    val themeColors = getAppThemeColors(themeMode)
    val textColor = themeColors.primaryText
    // The submenu choice is keyed to selectedNick, so opening the menu on another nick starts
    // again at NONE, while recompositions for the same nick keep the EXTRA page open.
    var subMenu by remember(selectedNick) { mutableStateOf(NickInlineSubMenuType.NONE) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(themeColors.inputBackground)
    ) {
        when (subMenu) {
            NickInlineSubMenuType.NONE -> {
                // Every entry passes the same targetItem to its callback. Nothing here closes the
                // menu, so that is up to the callbacks.
                NickMenuActionText("Özel Sohbet", textColor, fontFamily, fontSizeSp) { onPrivate(targetItem) }
                NickMenuActionText("Dürt", textColor, fontFamily, fontSizeSp) { onDurt(targetItem) }
                NickMenuActionText("Whois", textColor, fontFamily, fontSizeSp) { onWhois(targetItem) }
                NickMenuActionText("Bilgi", textColor, fontFamily, fontSizeSp) { onInfo(targetItem) }
                // Only one of the block or unblock entries is shown, chosen by the target's
                // current temporary-block state.
                if (isTargetTemporaryBlocked) {
                    NickMenuActionText("Engeli Kaldır", textColor, fontFamily, fontSizeSp) { onTempUnblock(targetItem) }
                } else {
                    NickMenuActionText("Geçici Engelle", textColor, fontFamily, fontSizeSp) { onTempBlock(targetItem) }
                }
                // The labels are built again here and at 185 from the same level and target, so
                // "Ekstra ›" appears exactly when the submenu would have at least one entry.
                if (nickExtraActionLabels(currentNickPrivilegeLevel, targetItem).isNotEmpty()) {
                    NickMenuActionText("Ekstra ›", textColor, fontFamily, fontSizeSp) {
                        subMenu = NickInlineSubMenuType.EXTRA
                    }
                }
                // Kill and Zline appear only while operLoggedIn is true, and both are drawn in the
                // same fixed colour instead of textColor.
                if (operLoggedIn) {
                    NickMenuActionText("Kill", Color(0xFFD92D20), fontFamily, fontSizeSp) { onKill(targetItem) }
                    NickMenuActionText("Zline", Color(0xFFD92D20), fontFamily, fontSizeSp) { onZline(targetItem) }
                }
            }

            NickInlineSubMenuType.EXTRA -> {
                // "‹ Geri" only switches subMenu back to NONE; it calls no callback.
                NickMenuActionText("‹ Geri", themeColors.secondaryText, fontFamily, fontSizeSp) {
                    subMenu = NickInlineSubMenuType.NONE
                }
                nickExtraActionLabels(currentNickPrivilegeLevel, targetItem).forEach { label ->
                    NickMenuActionText(label, textColor, fontFamily, fontSizeSp) {
                        // The nick sent to onExtra is selectedNick, not targetItem.nick.
                        onExtra(label, currentChannelName, selectedNick)
                    }
                }
            }
        }
        if (showDivider) {
            HorizontalDivider(color = themeColors.divider)
        }
    }
}
