/*
 * Closes the nick panel and clears the selected nick, then reports the target unless it already is
 * the active one.
 */
package com.seltenia.vaybeirc

import androidx.compose.runtime.MutableState

internal class NickSelectAction(

    private val target: String,

    private val activeTarget: String,

    private val onTargetSelected: (String) -> Unit,

    private val nickPanelOpen: MutableState<Boolean>,

    private val selectedNickForActionMenu: MutableState<String>,

) : () -> Unit {

    override fun invoke() {

        nickPanelOpen.value = false

        selectedNickForActionMenu.value = ""

        // Case is ignored, so #Chan matches an active #chan.
        if (!target.equals(activeTarget, ignoreCase = true)) {

            onTargetSelected(target)

        }

    }

}
