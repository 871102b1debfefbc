package com.seltenia.vaybeirc

/**
 * Holds a nick and its prefix as separate strings.
 */
internal data class MessageNickPrefixInfo(
    val prefix: String,
    val nick: String
)
