/*
 * Listens for taps on its pointer input scope and hides the emoji panel through the shared state
 * it is given.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Closes the emoji panel when the user taps outside of it.
internal class TapToCloseEmojiPanelHandler(
    private val showEmojiPanel: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                if (showEmojiPanel.value) {
                    showEmojiPanel.value = false
                }
            }
        )
    }
}
