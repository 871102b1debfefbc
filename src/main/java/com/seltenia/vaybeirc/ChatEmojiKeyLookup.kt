/*
 * Adapts an item-based key function to index lookup by indexing items.
 */
package com.seltenia.vaybeirc

internal class ChatEmojiKeyLookup(

    private val key: (ChatEmojiPanelItem) -> Any,

    private val items: List<ChatEmojiPanelItem>,

) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
