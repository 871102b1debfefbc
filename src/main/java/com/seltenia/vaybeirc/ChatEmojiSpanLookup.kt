/*
 * Turns an item-based span function into the index-based form a lazy grid span lambda takes,
 * passing the scope through unchanged.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ChatEmojiSpanLookup(

    private val span: (LazyGridItemSpanScope, ChatEmojiPanelItem) -> GridItemSpan,

    private val items: List<ChatEmojiPanelItem>,

) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {

        return span(scope, items[index])

    }

}
