package com.seltenia.irccore

import java.nio.charset.Charset

internal object IRCLineLimit {
    /**
     * IRC caps a line at 512 bytes including the closing CRLF, which leaves 510.
     */
    private const val MAX_LINE_BYTES_WITHOUT_CRLF = 510

    fun isWithinLimit(line: String, charset: Charset): Boolean {
        return line.toByteArray(charset).size <= MAX_LINE_BYTES_WITHOUT_CRLF
    }

    /**
     * Splits text into "prefix :chunk" lines, each at most 510 bytes when encoded. Empty text
     * gives an empty list.
     */
    fun splitTrailingCommand(commandPrefix: String, text: String, charset: Charset): List<String> {
        val lines = mutableListOf<String>()
        val current = StringBuilder()

        // Bytes are counted on each candidate because multibyte characters vary in size. Whole code
        // points are taken, so a surrogate pair (an emoji) never splits across two lines.
        text.codePoints().forEach { codePoint ->
            val char = String(Character.toChars(codePoint))
            val candidate = buildLine(commandPrefix, current.toString() + char)
            if (isWithinLimit(candidate, charset)) {
                current.append(char)
            } else {
                if (current.isNotEmpty()) {
                    lines += buildLine(commandPrefix, current.toString())
                    current.clear()
                }

                // A character that does not fit even on a line of its own is dropped.
                val singleCharLine = buildLine(commandPrefix, char)
                if (isWithinLimit(singleCharLine, charset)) {
                    current.append(char)
                }
            }
        }

        if (current.isNotEmpty()) {
            lines += buildLine(commandPrefix, current.toString())
        }

        return lines
    }

    private fun buildLine(commandPrefix: String, text: String): String {
        return "$commandPrefix :$text"
    }
}
