package com.seltenia.testsupport

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A plain IRC connection for the other side of a test: registers as [nick] on construction,
 * answers PING, sends lines and waits for lines (UTF-8).
 */
class RawIrcClient(
    val nick: String,
    host: String = TestServers.IRC_HOST,
    port: Int = TestServers.IRC_PORT
) : Closeable {
    private val socket = Socket(host, port)
    private val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    private val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
    private val lines = LinkedBlockingQueue<String>()

    init {
        Thread {
            runCatching {
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("PING ")) send("PONG " + line.substring(5)) else lines.put(line)
                }
            }
        }.apply { isDaemon = true }.start()
        send("NICK $nick")
        send("USER $nick 0 * :$nick")
        awaitLine { it.split(" ").getOrNull(1) == "001" }
    }

    @Synchronized
    fun send(line: String) {
        writer.write(line + "\r\n")
        writer.flush()
    }

    /**
     * Returns the first line received from now on (or still unread) that matches; lines before it
     * are dropped. Fails after [timeoutMs].
     */
    fun awaitLine(timeoutMs: Long = 10_000, predicate: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val line = lines.poll(left.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("$nick: no matching line within $timeoutMs ms")
            if (predicate(line)) return line
        }
    }

    /**
     * Joins and waits for the end of the NAMES list.
     */
    fun join(channel: String) {
        send("JOIN $channel")
        awaitLine { it.contains(" 366 $nick $channel ", ignoreCase = true) }
    }

    override fun close() {
        runCatching { send("QUIT") }
        runCatching { socket.close() }
    }
}
