/*
 * Handles a long click on a target: closes the nick panel, then reports the target, unless it is
 * the status target.
 */
package com.seltenia.vaybeirc

import androidx.compose.runtime.MutableState

internal class NickLongClickAction(

    private val target: String,

    private val onTargetLongClick: (String) -> Unit,

    private val nickPanelOpen: MutableState<Boolean>,

) : () -> Unit {

    override fun invoke() {

        // The status target has no long-click action.
        if (target.equals("Status", ignoreCase = true)) return

        nickPanelOpen.value = false

        onTargetLongClick(target)

    }

}
