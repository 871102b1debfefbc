/*
 * A text run is either plain text or one animated emoji item.
 */
package com.seltenia.vaybeirc

internal sealed class AnimatedEmojiTextPart {
    data class PlainText(val text: String) : AnimatedEmojiTextPart()
    data class AnimatedEmoji(val item: AnimatedEmojiPanelItem) : AnimatedEmojiTextPart()
}
