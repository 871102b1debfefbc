/*
 * Turns an item-based key function into an index-based one by indexing items.
 */
package com.seltenia.vaybeirc

internal class AnimatedEmojiKeyLookup(

    private val key: (AnimatedEmojiPanelItem) -> Any,

    private val items: List<AnimatedEmojiPanelItem>,

) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
