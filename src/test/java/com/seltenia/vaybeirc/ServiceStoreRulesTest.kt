/*
 * Drives the shared runtime store directly, with no UI or server, to check which window becomes
 * active when the active one closes.
 */
package com.seltenia.vaybeirc

import org.junit.Assert.assertEquals
import org.junit.Test

class ServiceStoreRulesTest {
    private val store = VayBeIRCRuntimeStore

    private fun active() = store.state.value.activeTarget

    @Test
    fun closingTheActiveWindowActivatesTheLastViewedOneStillOpenElseStatus() {
        store.resetForFreshRuntime("ben")
        store.addJoinedTarget("#a")
        store.addJoinedTarget("#b")
        store.addPrivateTarget("ali")
        listOf("#a", "ali", "#b").forEach { store.setActiveTarget(it) }

        // Names match regardless of case. ali is not active, so #b stays in front.
        store.removePrivateTarget("ALI")
        assertEquals("#b", active())
        store.removeJoinedTarget("#B")
        assertEquals("#a", active())
        store.removeJoinedTarget("#a")
        assertEquals("Status", active())
    }
}
