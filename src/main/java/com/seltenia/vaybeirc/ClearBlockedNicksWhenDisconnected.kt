/*
 * Clears the temporary blocked-nick map when the runtime state shows no live connection, and
 * otherwise leaves the map untouched.
 */
package com.seltenia.vaybeirc

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun clearBlockedNicksWhenDisconnected(
    temporaryBlockedNickMap: SnapshotStateMap<String, String>,
    serviceRuntimeState: State<VayBeIRCRuntimeState>
) {
    // The state is read once, so the check uses a single value.
    val currentRuntimeState = serviceRuntimeState.value

    if (!currentRuntimeState.connectionAlive) {
        temporaryBlockedNickMap.clear()
    }
}
