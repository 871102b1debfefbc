/*
 * Wraps one plain or TLS socket to config.host and config.port, reading and writing text lines in
 * config.encoding on the IO dispatcher. connect must run first; before it and after close,
 * readLine returns null and writeLine writes nothing, because reader and writer are null.
 */
package com.seltenia.irccore

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IRCSocketTransport(
    private val config: IRCConfig
) {
    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var reader: BufferedReader? = null

    suspend fun connect() = withContext(Dispatchers.IO) {
        val charset = Charset.forName(config.encoding)
        val networkSocket = if (config.useTls) {
            val sslSocket = SSLSocketFactory.getDefault().createSocket() as SSLSocket
            val sslParams = sslSocket.sslParameters
            // HTTPS endpoint identification makes the handshake check the server certificate's
            // host name.
            sslParams.endpointIdentificationAlgorithm = "HTTPS"
            sslSocket.sslParameters = sslParams
            sslSocket
        } else {
            Socket()
        }

        networkSocket.connect(
            InetSocketAddress(config.host, config.port),
            config.connectTimeoutMs
        )
        // A read waiting longer than readTimeoutMs throws SocketTimeoutException instead of
        // blocking forever.
        networkSocket.soTimeout = config.readTimeoutMs

        socket = networkSocket
        reader = BufferedReader(InputStreamReader(networkSocket.getInputStream(), charset))
        writer = BufferedWriter(OutputStreamWriter(networkSocket.getOutputStream(), charset))
    }

    suspend fun readLine(): String? = withContext(Dispatchers.IO) {
        reader?.readLine()
    }

    suspend fun writeLine(line: String) = withContext(Dispatchers.IO) {
        // Adds CRLF only when missing, so "PING x" becomes "PING x\r\n"; flush sends it at once.
        val payload = if (line.endsWith("\r\n")) line else "$line\r\n"
        writer?.write(payload)
        writer?.flush()
    }

    suspend fun close() = withContext(Dispatchers.IO) {
        // Each close is wrapped on its own so one failure doesn't skip the others or the resets.
        runCatching { reader?.close() }
        runCatching { writer?.close() }
        runCatching { socket?.close() }
        reader = null
        writer = null
        socket = null
    }
}
