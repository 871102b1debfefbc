/*
 * Lists the three log kinds, each with a folder name and a display title.
 */
package com.seltenia.vaybeirc

internal enum class LogCategory(
    val folderName: String,
    val title: String
) {
    STATUS("status", "Status Logları"),
    CHANNELS("channels", "Kanal Logları"),
    PRIVATE("private", "Özel Logları")
}
