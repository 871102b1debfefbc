package com.seltenia.vaybeirc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.yield

internal suspend fun scrollPageToLatest(
    pageMessages: List<VayBeIRCLine>,
    pageListState: LazyListState,
    autoScrollLocked: MutableState<Boolean>
) {
    if (pageMessages.isEmpty()) return
    // Stays put while the user has locked auto-scroll.
    if (autoScrollLocked.value) return
    // Let the list lay out the new items before scrolling.
    yield()
    // Offset 0 puts the top of the last message at the top of the viewport.
    pageListState.scrollToItem(pageMessages.lastIndex, 0)
}
