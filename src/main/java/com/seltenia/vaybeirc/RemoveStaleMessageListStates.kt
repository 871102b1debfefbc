package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.LazyListState

// Drops saved list states whose key no longer belongs to any open target.
internal fun removeStaleMessageListStates(
    targets: List<String>,
    messageListStatesByTarget: MutableMap<String, LazyListState>,
    messageListStateKey: (String) -> String,
) {
    // The map is keyed by messageListStateKey output, not by raw target names.
    val targetKeys = targets.map { target -> messageListStateKey(target) }.toSet()
    // Copied first so removal never changes the set being iterated.
    messageListStatesByTarget.keys
        .toList()
        .filterNot { key -> targetKeys.contains(key) }
        .forEach { key ->
            messageListStatesByTarget.remove(key)
        }
}
