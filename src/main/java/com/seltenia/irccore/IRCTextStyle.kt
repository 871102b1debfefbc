/*
 * Immutable set of text attributes that parse copies to flip single flags; colors are stored as
 * raw 0–15 codes and passed through IRCColor.resolve on each read.
 */
package com.seltenia.irccore

data class IRCTextStyle(
    val foregroundColorCode: Int? = null,
    val backgroundColorCode: Int? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val reverse: Boolean = false
) {
    val foregroundColor: Int?
        get() = IRCColor.resolve(foregroundColorCode)

    val backgroundColor: Int?
        get() = IRCColor.resolve(backgroundColorCode)

    companion object {
        // All-off style that parsing starts from and returns to on reset.
        val DEFAULT = IRCTextStyle()
    }
}
