/*
 * Pairs a log target's display name with its file.
 */
package com.seltenia.vaybeirc

import java.io.File

internal data class LogTargetItem(
    val name: String,
    val file: File
)
