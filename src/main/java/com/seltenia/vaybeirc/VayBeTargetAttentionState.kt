package com.seltenia.vaybeirc

/**
 * Stored per target in attentionStates, which starts empty by default.
 */
enum class VayBeTargetAttentionState {
    NORMAL,
    UNREAD,
    HIGHLIGHT
}
