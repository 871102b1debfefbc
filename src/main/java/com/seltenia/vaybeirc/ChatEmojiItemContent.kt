/*
 * Renders the grid item at an index as a ChatEmojiCell styled by themeMode, whose click forwards
 * that item to the callback.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatEmojiItemContent(

    private val items: List<ChatEmojiPanelItem>,

    private val themeMode: String,

    private val onEmojiClick: (ChatEmojiPanelItem) -> Unit,

) {

    @Composable

    operator fun invoke(scope: LazyGridItemScope, index: Int) {

        val item = items[index]

        // Keying remember on callback and item keeps one EmojiClickAction across recompositions
        // until either changes.
        val onClick = remember(onEmojiClick, item) {

            EmojiClickAction(onEmojiClick, item)

        }

        ChatEmojiCell(

            item = item,

            themeMode = themeMode,

            onClick = onClick,

        )

    }

}
