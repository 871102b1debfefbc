/*
 * Sends queued lines one at a time through the supplied sender on an IO coroutine, pausing after
 * each send. enqueue drops a line into one of two concurrent queues and signals the worker, which
 * drains both, HIGH first, then waits for the next signal. Nothing is sent until start runs; stop
 * cancels the worker and discards lines still queued.
 */
package com.seltenia.irccore

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IRCOutgoingQueue(
    private val scope: CoroutineScope,
    private val sendDelayMs: Long = 450,
    private val sender: suspend (String) -> Unit
) {
    /**
     * Conflated, so many enqueues before the worker wakes collapse into one pending signal, and
     * one wake-up drains everything queued.
     */
    private val signalChannel = Channel<Unit>(Channel.CONFLATED)
    private val running = AtomicBoolean(false)
    private val highPriorityQueue = ConcurrentLinkedQueue<IRCOutgoingMessage>()
    private val normalQueue = ConcurrentLinkedQueue<IRCOutgoingMessage>()
    private var workerJob: Job? = null

    fun start() {
        // A second start while already running returns without launching another worker.
        if (running.getAndSet(true)) return
        workerJob = scope.launch(Dispatchers.IO) {
            while (scope.isActive && running.get()) {
                signalChannel.receive()
                while (scope.isActive && running.get()) {
                    // Both queues are empty, so go back to waiting for the next signal.
                    val message = pollNext() ?: break
                    sender(message.line)
                    // High-priority lines wait a shorter, fixed pause before the next send
                    delay(if (message.priority == IRCOutgoingPriority.NORMAL) sendDelayMs else 150)
                }
            }
        }
    }

    fun stop() {
        running.set(false)
        workerJob?.cancel()
        workerJob = null
        clear()
    }

    fun enqueue(line: String, priority: IRCOutgoingPriority = IRCOutgoingPriority.NORMAL) {
        val item = IRCOutgoingMessage(line = line, priority = priority)
        when (priority) {
            IRCOutgoingPriority.HIGH -> highPriorityQueue.add(item)
            IRCOutgoingPriority.NORMAL -> normalQueue.add(item)
        }
        signalChannel.trySend(Unit)
    }

    fun clear() {
        highPriorityQueue.clear()
        normalQueue.clear()
    }

    private fun pollNext(): IRCOutgoingMessage? {
        // Checked again after every send, so a HIGH line added mid-drain jumps ahead of waiting
        // NORMAL lines.
        return highPriorityQueue.poll() ?: normalQueue.poll()
    }
}
