package com.seltenia.vaybeirc

/**
 * Holds a nick and its prefix as separate strings; private to this file.
 */
private data class MessageNickPrefixInfo(
    val prefix: String,
    val nick: String
)
