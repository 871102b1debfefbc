/*
 * Draws one entry of the nick list by index: the row for that nick, and, while the expanded-menu
 * nick matches it, an inline action menu directly beneath it. The constructor takes all list data,
 * theme, font, privilege and callback values at once. invoke only picks the item and decides the
 * two divider flags and whether the menu shows, then hands everything to NickListRow and
 * NickInlineActionMenu. No state is kept between calls.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit

// Content of one nick list entry: the nick row, followed by the inline action menu while it is open for that nick.
class NickListItemContent(
    private val items: List<VayBeIRCNickItem>,
    private val expandedNickActionMenuNick: String?,
    private val nickItems: List<VayBeIRCNickItem>,
    private val themeMode: String,
    private val currentNick: String,
    private val nickColorSettings: NickColorSettings,

    private val nickListTextStyle: TextStyle,
    private val onNickClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickDoubleClicked: (VayBeIRCNickItem) -> Unit,
    private val fontFamily: FontFamily,
    private val fontSize: TextUnit,
    private val temporaryBlockedNickSet: Set<String>,
    private val currentNickPrivilegeLevel: NickMenuPrivilegeLevel,
    private val operLoggedIn: Boolean,
    private val channelName: String,
    private val onNickPrivateClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickDurtClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickWhoisClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickInfoClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickTempBlockClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickTempUnblockClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickKillClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickZlineClicked: (VayBeIRCNickItem) -> Unit,
    private val onNickExtraActionClicked: (extraAction: String, channelName: String, nick: String) -> Unit

) {

    /**
     * Takes the item scope and a position. The index must be valid for items, because items[index]
     * throws otherwise. The divider checks below compare against nickItems.lastIndex, not items,
     * so divider placement follows nickItems' length.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]

        // The match ignores case, so an open menu for "Alice" also opens on item "alice". When no
        // menu nick is set, the ?. call yields null, and null == true is false, so the menu stays
        // closed.
        val isNickMenuOpen =
            expandedNickActionMenuNick
                ?.equals(item.nick, ignoreCase = true) ==
                true

        // The Column stacks row and menu inside the same list entry, so the menu appears directly
        // under the nick it belongs to.
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The row drops its divider while the menu is open, and the menu below receives the
            // divider flag instead. The last entry gets none either way. For example, with 5
            // nicks, index 4 never shows a row divider.
            NickListRow(
                item = item,
                showDivider = !isNickMenuOpen && index != nickItems.lastIndex,
                isMenuOpen = isNickMenuOpen,
                themeMode = themeMode,
                currentNick = currentNick,
                nickColorSettings = nickColorSettings,

                nickListTextStyle = nickListTextStyle,
                onNickClicked = onNickClicked,
                onNickDoubleClicked = onNickDoubleClicked
            )

            if (isNickMenuOpen) {
                // The blocked-set lookup trims and lowercases the nick, so the set must hold keys
                // in that form: " Bob " is looked up as "bob". The remaining callbacks pass
                // through unchanged, including the extra-action one with its channel and nick
                // arguments.
                NickInlineActionMenu(
                    selectedNick =
                        item.nick,
                    themeMode =
                        themeMode,
                    fontFamily =
                        fontFamily,
                    fontSizeSp =
                        fontSize,
                    isTargetTemporaryBlocked =
                        temporaryBlockedNickSet.contains(
                            item.nick.trim().lowercase()
                        ),
                    currentNickPrivilegeLevel =
                        currentNickPrivilegeLevel,
                    operLoggedIn =
                        operLoggedIn,
                    currentChannelName =
                        channelName,
                    targetItem =
                        item,
                    showDivider =
                        index != nickItems.lastIndex,

                    onPrivate =
                        onNickPrivateClicked,

                    onDurt =
                        onNickDurtClicked,

                    onWhois =
                        onNickWhoisClicked,

                    onInfo =
                        onNickInfoClicked,

                    onTempBlock =
                        onNickTempBlockClicked,

                    onTempUnblock =
                        onNickTempUnblockClicked,

                    onKill =
                        onNickKillClicked,

                    onZline =
                        onNickZlineClicked,

                    onExtra =
                        onNickExtraActionClicked
                )
            }
        }
    }
}
