/*
 * Exponential backoff: each nextDelay call returns a growing delay capped at maxDelayMs, and reset
 * starts the sequence over.
 */
package com.seltenia.irccore

import kotlin.math.pow

class ReconnectPolicy(
    private val initialDelayMs: Long = 1_000L,
    private val maxDelayMs: Long = 60_000L,
    private val multiplier: Double = 2.0
) {
    private var attempt = 0

    fun nextDelay(): Long {
        // With defaults the calls return 1000, 2000, 4000, …, 32000, then 60000 once 64000 exceeds
        // the cap.
        val delay = initialDelayMs * multiplier.pow(attempt)
        attempt++
        return delay.toLong().coerceAtMost(maxDelayMs)
    }

    fun reset() {
        attempt = 0
    }
}
