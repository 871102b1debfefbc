/*
 * Pairs a log file with the name shown for it.
 */
package com.seltenia.vaybeirc

import java.io.File

internal data class LogFileItem(
    val name: String,
    val file: File
)
