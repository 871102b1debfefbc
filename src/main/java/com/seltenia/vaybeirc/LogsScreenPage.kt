/*
 * Names the distinct pages that the logs screen can display.
 */
package com.seltenia.vaybeirc

internal enum class LogsScreenPage {
    MAIN,
    STATUS_TARGETS,
    CHANNEL_TARGETS,
    PRIVATE_TARGETS,
    FILES,
    CONTENT
}
