/*
 * Maps a list index to its item's key by applying key.
 */
package com.seltenia.vaybeirc

class IrcColorChoiceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
