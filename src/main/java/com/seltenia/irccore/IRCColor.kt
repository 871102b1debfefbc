/*
 * Translates a numeric IRC color code into a packed ARGB int, giving null or a caller-supplied
 * fallback when the code is absent or has no entry.
 */
package com.seltenia.irccore

/**
 * Maps IRC color codes to ARGB color values.
 */
object IRCColor {
    private val colorMap: Map<Int, Int> = mapOf(
        0 to 0xFFFFFFFF.toInt(),
        1 to 0xFF000000.toInt(),
        2 to 0xFF00007F.toInt(),
        3 to 0xFF009300.toInt(),
        4 to 0xFFFF0000.toInt(),
        5 to 0xFF7F0000.toInt(),
        6 to 0xFF9C009C.toInt(),
        7 to 0xFFFC7F00.toInt(),
        8 to 0xFFFFFF00.toInt(),
        9 to 0xFF00FC00.toInt(),
        10 to 0xFF009393.toInt(),
        11 to 0xFF00FFFF.toInt(),
        12 to 0xFF0000FC.toInt(),
        13 to 0xFFFF00FF.toInt(),
        14 to 0xFF7F7F7F.toInt(),
        15 to 0xFFD2D2D2.toInt()
    )

    fun resolve(colorCode: Int?): Int? {
        if (colorCode == null) return null
        // Only codes 0 through 15 have entries, so 16 or -1 yield null.
        return colorMap[colorCode]
    }

    /**
     * For example, resolveOrDefault(99, d) returns d.
     */
    fun resolveOrDefault(colorCode: Int?, defaultColor: Int): Int = resolve(colorCode) ?: defaultColor
}
