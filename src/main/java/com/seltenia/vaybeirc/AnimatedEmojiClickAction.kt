/*
 * Binds one item to the click callback; invoking it passes that item on.
 */
package com.seltenia.vaybeirc

internal class AnimatedEmojiClickAction(

    private val onAnimatedEmojiClick: (AnimatedEmojiPanelItem) -> Unit,

    private val item: AnimatedEmojiPanelItem,

) : () -> Unit {

    override fun invoke() {

        onAnimatedEmojiClick(item)

    }

}
