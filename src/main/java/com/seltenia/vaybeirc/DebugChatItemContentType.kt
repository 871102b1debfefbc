/*
 * Maps a lazy list index to contentType applied to that item.
 */
package com.seltenia.vaybeirc

class DebugChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
