package com.seltenia.vaybeirc

/**
 * Defaults make Status both the status and the active target, and give it an empty message list.
 */
data class VayBeIRCRuntimeState(
    val debugState: String = "DISCONNECTED",
    val connectionAlive: Boolean = false,
    val currentNick: String = "VayBeUser",
    val pingText: String = "-",
    val statusTarget: String = "Status",
    val activeTarget: String = "Status",
    val joinedTargets: List<String> = emptyList(),
    val privateTargets: List<String> = emptyList(),
    val messagesByTarget: Map<String, List<VayBeIRCLine>> = mapOf("Status" to emptyList()),
    val attentionStates: Map<String, VayBeTargetAttentionState> = emptyMap(),
    val channelNickItemsByTarget: Map<String, List<VayBeIRCNickItem>> = emptyMap(),
    val radioPlaying: Boolean = false,
    val radioLoading: Boolean = false,
    val durtVisualTick: Int = 0,
    val operLoggedIn: Boolean = false,
    val privateMessagesClosed: Boolean = false,
    val banListRequestActive: Boolean = false,
    val banListLoading: Boolean = false,
    val banListChannel: String = "",
    val banListEntries: List<VayBeIRCBanListEntry> = emptyList()
) {
    /**
     * Status comes first, then joined, then private targets; a name in both lists appears twice.
     */
    val targets: List<String>
        get() = listOf(statusTarget) + joinedTargets + privateTargets
}
