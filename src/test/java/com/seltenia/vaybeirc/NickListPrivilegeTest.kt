package com.seltenia.vaybeirc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NickListPrivilegeTest {
    // Voice gives no channel actions (so no "Ekstra ›"), halfop only kick and voice, op adds OP, which turns into
    // "Al" for a nick that already has +o; the highest prefix counts.
    @Test
    fun extraActionsFollowOwnPrivilege() {
        val plain = VayBeIRCNickItem("x")
        assertTrue(nickExtraActionLabels(nickMenuPrivilegeLevel("+"), plain).isEmpty())
        assertEquals(
            listOf("Kick At", "Kick+Ban At", "Voice (+v) Ver"),
            nickExtraActionLabels(nickMenuPrivilegeLevel("%"), plain)
        )
        assertTrue("OP (+o) Al" in nickExtraActionLabels(nickMenuPrivilegeLevel("+@"), VayBeIRCNickItem("x", "@", setOf('o'))))
    }
}
