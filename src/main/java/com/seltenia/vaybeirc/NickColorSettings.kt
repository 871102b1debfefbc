/*
 * Color codes for each nick rank, plus the own-nick color mode and its custom code.
 */
package com.seltenia.vaybeirc

data class NickColorSettings(
    val ownerCode: Int,
    val adminCode: Int,
    val opCode: Int,
    val halfOpCode: Int,
    val voiceCode: Int,
    val normalCode: Int,
    val ownNickColorMode: String,
    val ownNickCustomColorCode: Int
)
