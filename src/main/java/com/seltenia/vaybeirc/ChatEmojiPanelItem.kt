/*
 * Carries one emoji panel entry: inserted text, displayed text, shortcode, category and search
 * text.
 */
package com.seltenia.vaybeirc

internal data class ChatEmojiPanelItem(
    val insertText: String,
    val displayText: String,
    val shortcode: String,
    val category: ChatEmojiCategory,
    val searchText: String
)
