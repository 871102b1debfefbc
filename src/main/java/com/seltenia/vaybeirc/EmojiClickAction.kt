/*
 * Binds one chat emoji item to the click callback for later invocation.
 */
package com.seltenia.vaybeirc

internal class EmojiClickAction(

    private val onEmojiClick: (ChatEmojiPanelItem) -> Unit,

    private val item: ChatEmojiPanelItem,

) : () -> Unit {

    override fun invoke() {

        onEmojiClick(item)

    }

}
