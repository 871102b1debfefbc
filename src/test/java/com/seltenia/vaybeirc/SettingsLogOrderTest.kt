package com.seltenia.vaybeirc

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** The order of the log browser's lists: targets by Turkish case-insensitive name, files newest name first. */
class SettingsLogOrderTest {
    @Test
    fun targetsSortTurkishCaseInsensitivelyAndFilesNewestFirst() {
        val targets = listOf("#Zeki", "#ılık", "#Işık", "#ilk", "#ali").map(::File)
        // "I" lowercases to "ı", which sorts after "i" and "z"; "Z" to "z".
        assertEquals(
            listOf("#ali", "#ilk", "#Zeki", "#ılık", "#Işık"),
            targets.sortedWith(LogTargetNameComparator()).map { it.name }
        )

        val files = listOf("2024-01-31.txt", "2025-01-01.txt", "2024-12-01.txt").map(::File)
        assertEquals(
            listOf("2025-01-01.txt", "2024-12-01.txt", "2024-01-31.txt"),
            files.sortedWith(LogFileNameDescendingComparator()).map { it.name }
        )
    }
}
