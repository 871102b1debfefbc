/*
 * One channel ban: the ban mask, who set it and when, all kept as raw strings.
 */
package com.seltenia.vaybeirc

data class VayBeIRCBanListEntry(
    val channel: String,
    val mask: String,
    val setter: String,
    val timestamp: String
)
