/*
 * Runs IRCClient against a live ngircd started before each test, recording every event it emits
 * and polling that record until a matching event appears or ten seconds pass. A raw second client
 * joins channels, sends lines and watches what the tested client sends, so both sides of the
 * traffic can be checked. Every client and raw client a test makes is added to a list and closed
 * after it, then the shared IO scope is cancelled, which also ends the event collectors. One test
 * uses a local listener with a full accept backlog to hold a reconnect attempt in its socket
 * connect.
 */
package com.seltenia.irccore

import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * IRCClient against a real ngircd (TestServers) and a second, raw client.
 */
class IRCClientTest {
    /**
     * A SupervisorJob keeps one failing collector or connect from cancelling the others in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clients = mutableListOf<IRCClient>()
    private val rawClients = mutableListOf<RawIrcClient>()
    /**
     * JUnit makes a new instance per test method, so each test gets its own channel name.
     */
    private val channel = "#" + TestServers.uniqueNick("core")

    @Before
    fun startServer() = TestServers.ngircd()

    @After
    fun tearDown() = runBlocking {
        // Clients are disconnected and raw peers closed before the scope is cancelled, so the
        // collectors launched in it outlive the connections.
        clients.forEach { it.disconnect() }
        rawClients.forEach { it.close() }
        scope.cancel()
    }

    /** A client whose events are all recorded from before connect(). */
    private class Recorded(val client: IRCClient, val events: MutableList<IRCEvent>)

    private fun connect(
        nick: String,
        alternativeNick: String? = null,
        port: Int = TestServers.IRC_PORT,
        autoJoinChannels: List<String> = emptyList()
    ): Recorded = runBlocking {
        val config = IRCConfig(
            host = TestServers.IRC_HOST, port = port, nick = nick, alternativeNick = alternativeNick,
            username = "vaybe", realName = "VayBeIRC test", autoJoinChannels = autoJoinChannels
        )
        val client = IRCClient(config, scope).also { clients += it }
        val events = CopyOnWriteArrayList<IRCEvent>()
        /**
         * UNDISPATCHED runs the collector up to its first suspension before launch returns, so it
         * is subscribed before connect() and catches the earliest StateChanged and RawOutgoing
         * events.
         */
        scope.launch(start = CoroutineStart.UNDISPATCHED) { client.events.collect { events += it } }
        client.connect()
        Recorded(client, events)
    }

    private fun raw(nick: String) = RawIrcClient(nick).also { rawClients += it }

    /**
     * Searches the whole recorded history on each pass, every 20 ms, so events emitted before the
     * call still match; the failure message lists everything recorded.
     */
    private inline fun <reified T : IRCEvent> Recorded.await(crossinline predicate: (T) -> Boolean = { true }): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            events.filterIsInstance<T>().firstOrNull { predicate(it) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no matching ${T::class.simpleName} in $events")
    }

    /**
     * 001 is the IRC welcome numeric; its first parameter is the nick the server accepted.
     */
    private fun Recorded.awaitRegistered() = await<IRCEvent.MessageReceived> { it.message.command == "001" }

    @Test
    fun connectsRegistersAndJoins() {
        val nick = TestServers.uniqueNick("core")
        val irc = connect(nick)

        irc.await<IRCEvent.StateChanged> { it.state == IRCConnectionState.CONNECTED }
        assertEquals(IRCConnectionState.CONNECTED, irc.client.state.value)
        // Each await scans all events, so these three lines check that PROTOCTL, NICK and USER
        // were sent, not their order.
        irc.await<IRCEvent.RawOutgoing> { it.line == "PROTOCTL NAMESX UHNAMES" }
        irc.await<IRCEvent.RawOutgoing> { it.line == "NICK $nick" }
        irc.await<IRCEvent.RawOutgoing> { it.line == "USER vaybe 0 * :VayBeIRC test" }
        assertEquals(nick, irc.awaitRegistered().message.params.first())

        runBlocking { irc.client.commands.join(channel) }
        irc.await<IRCEvent.Joined> { it.isMe && it.channel == channel && it.nick == nick }
        val names = irc.await<IRCEvent.NamesReceived> { it.channel == channel }
        assertEquals(listOf(nick), names.users.map { it.nick })
        // ngircd makes the first user of a new channel its operator.
        irc.await<IRCEvent.ChannelStateChanged> { state ->
            state.channel == channel && state.state.users.any { it.nick == nick && it.prefix == "@" }
        }
        assertTrue(irc.client.channelStateManager.get(channel).joined)
    }

    @Test
    fun autoJoinsConfiguredChannelsOnRegistration() {
        val irc = connect(TestServers.uniqueNick("core"), autoJoinChannels = listOf(channel))
        irc.await<IRCEvent.Joined> { it.isMe && it.channel == channel }
    }

    @Test
    fun connectDuringAReconnectAttemptReplacesIt() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        // A listener that accepts only when told: once its backlog is full, a connect hangs.
        val irc = connect("core", port = server.localPort)
        // Accepting and closing the first connection at once drops the client into reconnecting.
        server.accept().close()
        val queued = mutableListOf<Socket>()
        // Asks for a backlog of 1, but the OS may queue more, so connects pile up until one times
        // out after 300 ms or eight are queued.
        while (queued.size < 8) {
            val socket = Socket()
            try {
                socket.connect(server.localSocketAddress, 300)
            } catch (e: SocketTimeoutException) {
                break
            }
            queued += socket
        }
        // connect(), then the reconnect job, then its attempt, which now hangs in the socket connect.
        runBlocking {
            withTimeout(10_000) {
                while (irc.events.count { it is IRCEvent.StateChanged && it.state == IRCConnectionState.RECONNECTING } < 3) delay(20)
            }
        }
        Thread.sleep(200)
        // Marks the event count before the user's connect so the assertions below count only later
        // events.
        val seen = irc.events.size
        // Launched rather than awaited, because this connect also blocks until the backlog drains.
        val userConnect = scope.launch { irc.client.connect() }
        Thread.sleep(300)
        val accepted = CopyOnWriteArrayList<Socket>()
        // Drains the backlog; accept throws once use() closes the listener, and runCatching ends
        // the thread quietly.
        thread { runCatching { while (true) accepted += server.accept() } }

        // The hanging attempt and the user's connect both get through once the backlog drains.
        runBlocking {
            withTimeout(10_000) {
                userConnect.join()
                // The queued sockets plus two more: the hanging attempt and the user's connect.
                while (accepted.size < queued.size + 2) delay(20)
            }
        }
        Thread.sleep(500)
        try {
            // Only the user's connection registers; the attempt it replaced closes unused.
            assertEquals(1, irc.events.drop(seen).count { it is IRCEvent.StateChanged && it.state == IRCConnectionState.CONNECTED })
            assertEquals(IRCConnectionState.CONNECTED, irc.client.state.value)
        } finally {
            // The client's disconnect waits for its reader, which a silent peer would hold.
            (queued + accepted).forEach { it.close() }
        }
    }

    @Test
    fun receivesFormattedChannelMessage() {
        val irc = connect(TestServers.uniqueNick("core"))
        irc.awaitRegistered()
        runBlocking { irc.client.commands.join(channel) }
        irc.await<IRCEvent.NamesReceived> { it.channel == channel }

        val other = raw(TestServers.uniqueNick("raw"))
        other.join(channel)
        other.send("PRIVMSG $channel :\u0002hello\u0002 \u000304,01red\u000F world")

        val message = irc.await<IRCEvent.PrivateMessage> { it.target == channel }
        assertEquals(other.nick, message.fromNick)
        assertEquals("hello red world", message.text)
        val segments = message.formattedText.segments
        assertEquals(listOf("hello", " ", "red", " world"), segments.map { it.text })
        assertTrue(segments[0].style.bold)
        assertEquals(4, segments[2].style.foregroundColorCode)
        assertEquals(1, segments[2].style.backgroundColorCode)
        assertEquals(IRCTextStyle.DEFAULT, segments[3].style)
        // The joiner shows up in the channel state too.
        irc.await<IRCEvent.Joined> { !it.isMe && it.nick == other.nick }
    }

    @Test
    fun fallsBackToAlternativeNickThenReportsRejection() {
        // The raw client holds this nick, so the tested client's first NICK is refused.
        val taken = raw(TestServers.uniqueNick("raw")).nick
        val alternative = TestServers.uniqueNick("alt")

        // The nick is taken, so the alternative nick registers.
        val first = connect(taken, alternative)
        first.await<IRCEvent.RawOutgoing> { it.line == "NICK $alternative" }
        assertEquals(alternative, first.awaitRegistered().message.params.first())

        // Now both are taken: the caller is told which nick was rejected last.
        val second = connect(taken, alternative)
        assertEquals(alternative, second.await<IRCEvent.InitialNickRejected>().rejectedNick)
    }

    @Test
    fun disconnectSendsQuitWithReason() {
        val nick = TestServers.uniqueNick("core")
        val irc = connect(nick)
        irc.awaitRegistered()
        runBlocking { irc.client.commands.join(channel) }
        irc.await<IRCEvent.NamesReceived> { it.channel == channel }
        val other = raw(TestServers.uniqueNick("raw"))
        other.join(channel)

        runBlocking { irc.client.disconnect("see you later") }

        // Checked at once after disconnect returns, so the DISCONNECTED state must already be set
        // by then.
        assertEquals(IRCConnectionState.DISCONNECTED, irc.client.state.value)
        // The server relays the QUIT to channel members with the quitter's nick!user@host prefix.
        val quit = other.awaitLine { it.startsWith(":$nick!") && " QUIT " in it }
        // ngircd relays the reason in quotes: QUIT :"see you later".
        assertTrue(quit, quit.contains("see you later"))
    }
}
