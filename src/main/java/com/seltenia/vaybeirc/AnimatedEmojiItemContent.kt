/*
 * Renders the grid item at an index as an AnimatedEmojiCell whose click forwards that item to the
 * callback.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AnimatedEmojiItemContent(

    private val items: List<AnimatedEmojiPanelItem>,

    private val onAnimatedEmojiClick: (AnimatedEmojiPanelItem) -> Unit,

) {

    @Composable

    operator fun invoke(scope: LazyGridItemScope, index: Int) {

        val item = items[index]

        // Keying remember on callback and item reuses one action object across recompositions
        // until either changes.
        val onClick = remember(onAnimatedEmojiClick, item) {

            AnimatedEmojiClickAction(onAnimatedEmojiClick, item)

        }

        AnimatedEmojiCell(

            item = item,

            onClick = onClick,

        )

    }

}
