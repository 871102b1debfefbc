/*
 * Turns an item-based content-type function into an index-based one by indexing items.
 */
package com.seltenia.vaybeirc

internal class AnimatedEmojiContentTypeLookup(

    private val contentType: (AnimatedEmojiPanelItem) -> Any?,

    private val items: List<AnimatedEmojiPanelItem>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
