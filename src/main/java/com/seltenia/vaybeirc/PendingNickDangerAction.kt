/*
 * The defaults describe nothing pending: type NONE, an empty nick and channel, and no target.
 */
package com.seltenia.vaybeirc

data class PendingNickDangerAction(
    val type: PendingNickDangerActionType = PendingNickDangerActionType.NONE,
    val nick: String = "",
    val channel: String = "",
    val targetItem: VayBeIRCNickItem? = null
)
