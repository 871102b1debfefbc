/*
 * Turns an IRC message containing control characters into styled segments plus a plain-text copy.
 * parse walks the input once, appending ordinary characters to a segment buffer and a plain buffer
 * while control characters change a running style. Each style change calls flush first, so
 * buffered text is emitted with the style it was read under. The color branch hands digit reading
 * to readOneOrTwoDigits.
 */
package com.seltenia.irccore

object IRCTextFormatter {

    /**
     * Control characters recognised by parse; each is consumed and never copied into segment or
     * plain text.
     */
    private const val BOLD: Char = '\u0002'
    private const val ITALIC: Char = '\u001D'
    private const val UNDERLINE: Char = '\u001F'
    private const val REVERSE: Char = '\u0016'
    private const val RESET: Char = '\u000F'
    private const val COLOR: Char = '\u0003'

    fun parse(input: String): IRCFormattedText {
        // Empty input returns no segments without entering the loop.
        if (input.isEmpty()) {
            return IRCFormattedText(rawText = input, plainText = "", segments = emptyList())
        }

        val segments = mutableListOf<IRCFormattedSegment>()
        val buffer = StringBuilder()
        val plainBuffer = StringBuilder()

        var style = IRCTextStyle.DEFAULT
        var index = 0

        // Emits the buffered text as one segment with the current style; an empty buffer adds
        // nothing, so back-to-back control codes create no empty segments.
        fun flush() {
            if (buffer.isNotEmpty()) {
                segments += IRCFormattedSegment(
                    text = buffer.toString(),
                    style = style
                )
                buffer.clear()
            }
        }

        fun toggleBold() {
            flush()
            style = style.copy(bold = !style.bold)
        }

        fun toggleItalic() {
            flush()
            style = style.copy(italic = !style.italic)
        }

        fun toggleUnderline() {
            flush()
            style = style.copy(underline = !style.underline)
        }

        fun toggleReverse() {
            flush()
            style = style.copy(reverse = !style.reverse)
        }

        // Clears every flag and both colors at once.
        fun resetStyle() {
            flush()
            style = IRCTextStyle.DEFAULT
        }

        // Reads "\u0003FG[,BG]"; a bare color char clears both colors. Returns the index after the code.
        fun parseColorCode(startIndex: Int): Int {
            flush()

            var cursor = startIndex + 1
            val foregroundRead = readOneOrTwoDigits(input, cursor)
            val foreground = foregroundRead.first
            cursor = foregroundRead.second

            if (foreground == null) {
                style = style.copy(
                    foregroundColorCode = null,
                    backgroundColorCode = null
                )
                return cursor
            }

            var background: Int? = null
            // If the char after a comma is not a valid digit, cursor stays on the comma, so the
            // comma is kept as text.
            if (cursor < input.length && input[cursor] == ',') {
                val backgroundRead = readOneOrTwoDigits(input, cursor + 1)
                if (backgroundRead.first != null) {
                    background = backgroundRead.first
                    cursor = backgroundRead.second
                }
            }

            // An omitted background keeps the previous one: after color 4,12 then color 5, later
            // text has foreground 5 and background 12.
            style = style.copy(
                foregroundColorCode = foreground,
                backgroundColorCode = background ?: style.backgroundColorCode
            )

            return cursor
        }

        while (index < input.length) {
            when (val ch = input[index]) {
                BOLD -> toggleBold()
                ITALIC -> toggleItalic()
                UNDERLINE -> toggleUnderline()
                REVERSE -> toggleReverse()
                RESET -> resetStyle()
                COLOR -> {
                    // parseColorCode returns the next unread index, so continue skips the index++
                    // below.
                    index = parseColorCode(index)
                    continue
                }

                else -> {
                    buffer.append(ch)
                    plainBuffer.append(ch)
                }
            }

            index++
        }

        // Emits the text that follows the last control code.
        flush()

        return IRCFormattedText(
            rawText = input,
            plainText = plainBuffer.toString(),
            segments = segments
        )
    }

    /**
     * Reads at most two digits, so for color code 123 the value is 12 and the 3 stays text. A
     * value above 15 returns null, yet the index is still past every digit read; with no digit at
     * startIndex the index is unchanged.
     */
    private fun readOneOrTwoDigits(input: String, startIndex: Int): Pair<Int?, Int> {
        if (startIndex >= input.length || !input[startIndex].isDigit()) return null to startIndex

        var index = startIndex
        val digits = StringBuilder()

        while (index < input.length && input[index].isDigit() && digits.length < 2) {
            digits.append(input[index])
            index++
        }

        val value = digits.toString().toIntOrNull()
        val valid = value != null && value in 0..15

        return (if (valid) value else null) to index
    }
}
