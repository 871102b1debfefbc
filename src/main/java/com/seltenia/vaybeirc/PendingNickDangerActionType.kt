/*
 * Kinds of risky nick action that can wait as pending; NONE means nothing waits.
 */
package com.seltenia.vaybeirc

enum class PendingNickDangerActionType {
    NONE,
    KILL,
    ZLINE,
    KICK,
    KICK_BAN
}
