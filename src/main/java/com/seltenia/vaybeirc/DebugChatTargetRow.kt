/*
 * Draws one chat target as a clickable label in a lazy list. Its color depends on whether it is
 * the active target and on its attention state. Taps and long presses go to action objects built
 * from the target and the shared panel and selection states. An underline drawer is attached
 * behind the label. When the disconnected flag is set, every label this row draws is struck
 * through.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

internal class DebugChatTargetRow(
    private val items: List<String>,
    private val activeTarget: String,
    private val targetAttentionStates: Map<String, TargetAttentionState>,
    private val nickPanelOpen: MutableState<Boolean>,
    private val onTargetLongClick: (String) -> Unit,
    private val selectedNickForActionMenu: MutableState<String>,
    private val onTargetSelected: (String) -> Unit,
    private val blinkAlpha: State<Float>,
    private val shouldDrawDisconnectedLine: Boolean
) {
    @Suppress("ComposableLambdaParameterNaming")
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The match ignores case, so "#Chan" and "#chan" both count as active, but no trimming is
        // done here.
        val isActive = item.equals(activeTarget, ignoreCase = true)
        // The map must be keyed by trimmed lowercase names, since " #Chan " looks up "#chan". A
        // target that is not in the map falls back to NORMAL.
        val state = targetAttentionStates[item.trim().lowercase()] ?: TargetAttentionState.NORMAL
        
        // Branch order matters: an active target stays white even when it is highlighted or
        // unread.
        val textColor = when {
            isActive -> Color.White
            // Reading blinkAlpha.value during composition makes this row recompose on each alpha
            // change, so highlighted text follows the changing alpha.
            state == TargetAttentionState.HIGHLIGHT -> Color.Green.copy(alpha = blinkAlpha.value)
            state == TargetAttentionState.UNREAD -> Color(0xFFFF8A80)
            else -> Color.LightGray
        }

        // The outer 4dp end padding sits outside both the drawn background and the click area. The
        // inner 10dp by 6dp padding sits inside them, so taps on it still count.
        Box(
            modifier = Modifier
                .padding(end = 4.dp)
                .drawBehind(
                    remember(isActive) {
                        ActiveTargetUnderline(isActive)
                    }
                )
                .combinedClickable(
                    onClick = remember(nickPanelOpen, selectedNickForActionMenu, item, activeTarget, onTargetSelected) {
                        NickSelectAction(
                            target = item,
                            activeTarget = activeTarget,
                            onTargetSelected = onTargetSelected,
                            nickPanelOpen = nickPanelOpen,
                            selectedNickForActionMenu = selectedNickForActionMenu
                        )
                    },
                    onLongClick = remember(item, nickPanelOpen, onTargetLongClick) {
                        NickLongClickAction(
                            target = item,
                            onTargetLongClick = onTargetLongClick,
                            nickPanelOpen = nickPanelOpen
                        )
                    }
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(
                text = item,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                textDecoration = if (shouldDrawDisconnectedLine) {
                    TextDecoration.LineThrough
                } else {
                    TextDecoration.None
                }
            )
        }
    }
}
