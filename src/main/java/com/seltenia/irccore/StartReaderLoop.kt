package com.seltenia.irccore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.startReaderLoop(activeTransport: IRCSocketTransport, client: IRCClient) {
    try {
        while (isActive) {
            // End of stream is turned into an exception so it goes through the reconnect path
            // below.
            val line = activeTransport.readLine() ?: throw IllegalStateException("IRC socket closed")
            client.emit(IRCEvent.RawIncoming(line))

            // A line that fails to parse is reported and skipped, leaving the connection open.
            val message = runCatching { IRCMessageParser.parse(line) }
            message.fold(
                onSuccess = { client.handleMessage(it) },
                onFailure = { t -> client.emit(IRCEvent.Error(t)) }
            )
        }
    } catch (t: Throwable) {
        // Cancellation or a user-requested disconnect ends quietly, without reconnecting.
        if (!isActive || client.userDisconnectRequested) {
            return
        }
        client.emit(IRCEvent.Error(t))

        // Tear down the failed transport and try to reconnect
        client.outgoingQueue.stop()
        runCatching { activeTransport.close() }
        // Cleared only if no newer transport has replaced this one.
        if (client.transport === activeTransport) {
            client.transport = null
        }
        if (client._state.value == IRCConnectionState.CONNECTED) {
            client.setState(IRCConnectionState.DISCONNECTED)
        }
        client.scheduleReconnect()
    }
}
