package com.seltenia.vaybeirc

import java.util.concurrent.atomic.AtomicLong

private const val MAX_MESSAGES_PER_TARGET = 500

private val runtimeLineIdCounter = AtomicLong(1L)

private val activeTargetHistory = mutableListOf<String>()
private val activeTargetHistoryLock = Any()

/**
 * Ids start at 1 and stay unique across threads.
 */
internal fun nextRuntimeLineId(): Long = runtimeLineIdCounter.getAndIncrement()
