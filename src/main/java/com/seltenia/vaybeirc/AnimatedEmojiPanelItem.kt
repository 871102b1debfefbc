/*
 * Links an emoji code to its asset path; category defaults to ANIMATIONS.
 */
package com.seltenia.vaybeirc

internal data class AnimatedEmojiPanelItem(
    val code: String,
    val assetPath: String,
    val category: ChatEmojiCategory = ChatEmojiCategory.ANIMATIONS
)
