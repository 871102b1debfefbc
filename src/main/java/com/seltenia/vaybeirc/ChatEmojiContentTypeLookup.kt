/*
 * Adapts an item-based content-type function to index lookup by reading items at that index.
 */
package com.seltenia.vaybeirc

internal class ChatEmojiContentTypeLookup(

    private val contentType: (ChatEmojiPanelItem) -> Any?,

    private val items: List<ChatEmojiPanelItem>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
