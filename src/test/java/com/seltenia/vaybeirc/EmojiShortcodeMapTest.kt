package com.seltenia.vaybeirc

import org.junit.Assert.assertEquals
import org.junit.Test

class EmojiShortcodeMapTest {
    // Out as shortcodes, back as emoji; a ZWJ sequence (a family, whose man, woman and
    // girl are entries of their own) goes out as its own shortcode.
    @Test
    fun emojiAndShortcodesConvertBothWays() {
        val family = "\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67"
        assertEquals("selam :grinning: :family_mwg:", EmojiShortcodeMap.convertEmojiToShortcodeForIRC("selam 😀 $family"))
        assertEquals("selam 😀 $family", EmojiShortcodeMap.convertShortcodeToEmojiForDisplay("selam :grinning: :family_mwg:"))
    }
}
