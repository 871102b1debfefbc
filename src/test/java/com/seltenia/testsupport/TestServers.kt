package com.seltenia.testsupport

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger

/**
 * The outside world of the tests: Debian's ngircd on 127.0.0.1:6667 with src/test/resources/ngircd/ngircd.conf,
 * the radio stand-in of stubs/ on 127.0.0.1:8024 and Debian's dnsmasq on 127.0.0.1:53.
 */
object TestServers {
    const val IRC_HOST = "127.0.0.1"
    const val IRC_PORT = 6667
    const val IRC_SERVER_NAME = "irc.sample.example"
    const val OPER_NAME = "vayoper"
    const val OPER_PASSWORD = "vaypass"

    const val RADIO_PORT = 8024
    const val DNS_NAME = "vaybe-dns.test.example"
    const val DNS_ADDRESS = "127.0.0.9"

    private var ngircdProcess: Process? = null
    private var radioProcess: Process? = null
    private var dnsmasqProcess: Process? = null
    private val nickCounter = AtomicInteger()

    /**
     * Starts ngircd once per JVM unless something already listens on 127.0.0.1:6667 (a server
     * another test run started is reused). The server is stopped when the JVM exits.
     */
    @Synchronized
    fun ngircd() {
        if (ngircdProcess != null || isListening(IRC_HOST, IRC_PORT)) return

        val dir = Files.createTempDirectory("vaybeirc-ngircd").toFile()
        val conf = File(dir, "ngircd.conf")
        val resource = TestServers::class.java.getResourceAsStream("/ngircd/ngircd.conf")
            ?: error("ngircd/ngircd.conf is not on the test class path")
        resource.use { input -> conf.outputStream().use { input.copyTo(it) } }
        val log = File(dir, "ngircd.log")

        // -n keeps ngircd in the foreground, so the Process is the server itself.
        val process = ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", conf.path)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        ngircdProcess = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor() })

        val deadline = System.currentTimeMillis() + 15_000
        while (!isListening(IRC_HOST, IRC_PORT)) {
            // Another run may have bound the port first; its server is then used.
            check(process.isAlive || isListening(IRC_HOST, IRC_PORT)) { "ngircd exited: " + log.readText() }
            check(System.currentTimeMillis() < deadline) { "ngircd did not listen: " + log.readText() }
            Thread.sleep(100)
        }
    }

    /**
     * Starts the radio stand-in (stubs/RadioStreamStub.java) unless 127.0.0.1:8024 already listens; the test JVM
     * trusts its certificate (pom.xml).
     */
    @Synchronized
    fun radioStub() {
        if (radioProcess != null || isListening(IRC_HOST, RADIO_PORT)) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        radioProcess = startAndWait(
            ProcessBuilder(java, "stubs/RadioStreamStub.java", RADIO_PORT.toString())
        ) { isListening(IRC_HOST, RADIO_PORT) }
    }

    /** Stops the radio stand-in this JVM started. */
    @Synchronized
    fun stopRadioStub() {
        radioProcess?.let { it.destroy(); it.waitFor() }
        radioProcess = null
    }

    /**
     * Starts dnsmasq on 127.0.0.1:53 with one record of its own, [DNS_NAME] = [DNS_ADDRESS] (A and PTR), and
     * nothing else: no upstream servers, no hosts file.
     */
    @Synchronized
    fun dnsmasq() {
        if (dnsmasqProcess != null || dnsListening()) return
        val dir = Files.createTempDirectory("vaybeirc-dnsmasq").toFile()
        dnsmasqProcess = startAndWait(
            ProcessBuilder(
                "/usr/sbin/dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts", "--bind-interfaces",
                "--listen-address=127.0.0.1", "--port=53", "--pid-file=" + File(dir, "pid").path,
                "--host-record=$DNS_NAME,$DNS_ADDRESS", "--log-facility=-"
            )
        ) { dnsListening() }
    }

    private fun dnsListening(): Boolean = File("/proc/net/udp").readText().contains(":0035 ")

    private fun startAndWait(builder: ProcessBuilder, ready: () -> Boolean): Process {
        val log = Files.createTempFile("vaybeirc-server", ".log").toFile()
        val process = builder.redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!ready()) {
            check(process.isAlive) { "${builder.command()} exited: " + log.readText() }
            check(System.currentTimeMillis() < deadline) { "${builder.command()} not ready: " + log.readText() }
            Thread.sleep(100)
        }
        return process
    }

    /**
     * A nick no other test (or parallel test run) is using: the base, a random part and a counter.
     */
    fun uniqueNick(base: String): String =
        // ThreadLocalRandom, not kotlin.random: on a plain JVM test, Kotlin's Random probes android.os.Build, whose
        // failed initialisation would then break the Robolectric tests that run later in the same JVM.
        base + ThreadLocalRandom.current().nextInt(1000, 10000) + nickCounter.incrementAndGet()

    fun isListening(host: String, port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), 500) }
    }.isSuccess
}
