/*
 * Sums the horizontal drag distance of one gesture in shared state. When the drag ends, it checks
 * whether the distance reached a threshold. If so, it picks the neighbouring entry in the target
 * list, counted from the page's own target. Before passing the new target to the callback, it
 * closes the nick panel, clears the selected nick and hides the emoji panel. The drag total is
 * reset to zero on start, end and cancel, so each gesture is measured on its own.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Horizontal swipe switches to the next (swipe left) or previous (swipe right) target.
internal class DragSelectTargetHandler(
    private val horizontalDragAmount: MutableState<Float>,
    private val targets: List<String>,
    private val pageTarget: String,
    private val onTargetSelected: (String) -> Unit,
    private val nickPanelOpen: MutableState<Boolean>,
    private val selectedNickForActionMenu: MutableState<String>,
    private val showEmojiPanel: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { horizontalDragAmount.value = 0f },
            onHorizontalDrag = { _, dragAmount -> horizontalDragAmount.value = horizontalDragAmount.value + dragAmount },
            onDragEnd = {
                val minDragPx = 25.dp.toPx()
                if (abs(horizontalDragAmount.value) >= minDragPx) {
                    // Clamped so an out-of-range index from the lookup falls on the first or last
                    // target; an empty list gives 0, which selects nothing below.
                    val currentIndex = findTargetIndex(targets, pageTarget).coerceIn(0, targets.lastIndex.coerceAtLeast(0))
                    // A negative total means a leftward drag and moves forward. For example, with
                    // three targets and current index 1 it gives 2, while at index 2 it stays 2.
                    // With an empty list, lastIndex is -1, so the index becomes -1 and getOrNull
                    // returns null.
                    val targetIndex = when {
                        horizontalDragAmount.value < 0f -> (currentIndex + 1).coerceAtMost(targets.lastIndex)
                        horizontalDragAmount.value > 0f -> (currentIndex - 1).coerceAtLeast(0)
                        else -> currentIndex
                    }
                    val nextTarget = targets.getOrNull(targetIndex)?.trim().orEmpty()
                    // At a list end the neighbour is the current target, so this check stops a
                    // reselect. Blank entries are skipped too.
                    if (nextTarget.isNotBlank() && !nextTarget.equals(pageTarget, ignoreCase = true)) {
                        nickPanelOpen.value = false
                        selectedNickForActionMenu.value = ""
                        showEmojiPanel.value = false
                        onTargetSelected(nextTarget)
                    }
                }
                horizontalDragAmount.value = 0f
            },
            onDragCancel = { horizontalDragAmount.value = 0f }
        )
    }
}
