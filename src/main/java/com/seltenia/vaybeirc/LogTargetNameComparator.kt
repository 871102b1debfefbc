/*
 * Sorts files by name in ascending order, comparing names lowercased in the Turkish locale.
 */
package com.seltenia.vaybeirc

import java.io.File
import java.util.Comparator
import java.util.Locale

internal class LogTargetNameComparator : Comparator<File> {


    override fun compare(
        left: File,
        right: File
    ): Int {


        return compareValues(
            left.name.lowercase(Locale("tr", "TR")),
            right.name.lowercase(Locale("tr", "TR"))
        )

    }

}
