/*
 * Sorts files by name in reverse, case-sensitive order, so "b.txt" comes before "a.txt".
 */
package com.seltenia.vaybeirc

import java.io.File
import java.util.Comparator

internal class LogFileNameDescendingComparator : Comparator<File> {


    override fun compare(
        left: File,
        right: File
    ): Int {


        // Passing right before left reverses the natural string order.
        return compareValues(
            right.name,
            left.name
        )

    }

}
