/*
 * Attention levels for a target: normal, unread or highlighted.
 */
package com.seltenia.vaybeirc

enum class TargetAttentionState {
    NORMAL,
    UNREAD,
    HIGHLIGHT
}
