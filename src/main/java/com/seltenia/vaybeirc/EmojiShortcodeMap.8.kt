package com.seltenia.vaybeirc

/**
 * Emoji-Shortcode mapping, used for converting messages in both directions.
 */
object EmojiShortcodeMap {

    data class EmojiEntry(val emoji: String, val shortcode: String, val category: String)

    /**
     * List order is the replacement order in both conversions, so an entry whose text appears
     * inside a later one changes that text first.
     */
    val emojiEntries: List<EmojiEntry> = faces + animals + food + activities + travel + objects + symbols + flags

    val emojiToShortcode: List<Pair<String, String>> = emojiEntries.map { it.emoji to it.shortcode }
    val shortcodeToEmoji: List<Pair<String, String>> = emojiEntries.map { it.shortcode to it.emoji }

    fun convertEmojiToShortcodeForIRC(message: String): String {
        if (message.isBlank()) return message

        // Check if message contains any emojis
        val hasEmoji = message.any { char ->
            Character.getType(char) == Character.SURROGATE.toInt() ||
            Character.getType(char) == Character.OTHER_SYMBOL.toInt()
        }

        // Messages with no surrogate or symbol characters skip the table scan.
        if (!hasEmoji) return message

        var convertedMessage = message

        // Apply emoji to shortcode conversions
        for ((emoji, shortcode) in emojiToShortcode) {
            if (convertedMessage.contains(emoji)) {
                convertedMessage = convertedMessage.replace(emoji, shortcode)
            }
        }

        return convertedMessage
    }

    fun convertShortcodeToEmojiForDisplay(message: String): String {
        if (message.isBlank()) return message

        // Check if message contains any emoji shortcodes
        val hasShortcode = message.contains(":")
        // Shortcodes without a colon are never converted here.
        if (!hasShortcode) return message

        var convertedMessage = message

        // Apply shortcode to emoji conversions
        for ((shortcode, emoji) in shortcodeToEmoji) {
            if (convertedMessage.contains(shortcode)) {
                // Plain substring replacement, so a shortcode inside a longer word is converted
                // too, and later entries also scan the emojis inserted here.
                convertedMessage = convertedMessage.replace(shortcode, emoji)
            }
        }

        return convertedMessage
    }
}
