package com.seltenia.vaybeirc

import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.seltenia.irccore.IRCFormattedText
import com.seltenia.irccore.IRCTextFormatter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.random.Random
import kotlin.text.Charsets

/**
 * VayBeIRC ana ekran Activity sınıfıdır.
 */
class MainActivity : ComponentActivity() {
    private val statusTarget = "Status"
    private val ircScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val durtShakeTick: MutableState<Int> = mutableStateOf(0)

    private fun handleRawCommand(activeTargetName: String, rest: String) {
        val raw = rest.trim()
        if (raw.isBlank()) {
            val starterInfo = if (activeTargetName.isNotBlank()) activeTargetName else statusTarget
            addDebugMessage("", starterInfo, colorizeTimestamp = true, timestampColor = 0xFF00007F.toInt())
            return
        }

        // DURT komutu ham olarak sunucuya gönderilmez.
        val firstWord = raw.substringBefore(" ").uppercase()
        if (firstWord != "DURT" && firstWord != "") {
            val messagePart = raw.substringAfter(" ", "").trim()
            val commandInput = if (messagePart.isBlank()) firstWord else firstWord + " " + messagePart
            val fakeInput = "" + commandInput + ""
            val commandTarget = if (activeTargetName.isNotBlank()) activeTargetName else statusTarget
            addDebugMessage(fakeInput, commandTarget, colorizeTimestamp = true, timestampColor = 0xFF00007F.toInt())
            markServerMessageSent()
            sendRawToVayBeIRCService(commandInput)
        }
    }

    private fun playDurtSound() {

        try {
            val player = MediaPlayer.create(this, R.raw.durt)

            player.setOnCompletionListener { completedPlayer ->

                try {
                    completedPlayer.release()

                } catch (_: Exception) {
                }
            }
            player.start()
        } catch (_: Exception) {
        }
    }

    private fun triggerDurtEffect() {

        vibratePhone()
        playDurtSound()
        triggerDurtVisualEffect()
    }

    private fun triggerDurtVisualEffect() {

        runOnUiThread {

            durtShakeTick.value = durtShakeTick.value + 1
        }
    }

    private fun handleDurtCommand(rest: String) {

        val nick = rest.substringBefore(" ").trim()

        if (!isValidIRCPrivateNickTarget(nick)) {

            val target = getCurrentActiveTarget()

            addCommandParameterError(target, "")

            return
        }

        sendDurtToVayBeIRCService(nick)
    }

    private fun handleDnsCommand(rest: String) {
        val query = rest.trim()
        if (query.isBlank()) {
            addDebugMessage(
                message = "",
                target = statusTarget,
                colorizeTimestamp = true,
                timestampColor = 0xFF00007F.toInt()
            )
            return
        }

        val sourceInfoColor = 0xFF9C009C.toInt()
        val successColor = 0xFF9C009C.toInt()

        addCommandInfoLine(statusTarget, "Dns'ye Bakılıyor $query", "06", sourceInfoColor)

        ircScope.launch(Dispatchers.IO) {
            val result = try {
                if (isIpv4Address(query)) {
                    val ptr = try {
                        resolvePtrWithDnsServer(query, "1.1.1.1")
                            ?: resolvePtrWithDnsServer(query, "8.8.8.8")
                    } catch (_: Exception) {
                        null
                    }

                    if (ptr.isNullOrBlank() || isIpv4Address(ptr) || ptr.equals(query, ignoreCase = true)) {
                        "Dns Çözülemedi $query"
                    } else {
                        "Dns Çekilen $query$ptr"
                    }
                } else {
                    val resolved = InetAddress.getByName(query).hostAddress.orEmpty()
                    if (resolved.isBlank() || resolved.equals(query, ignoreCase = true)) {
                        "Dns Çözülemedi $query"
                    } else {
                        "Dns Çekilen $query$resolved"
                    }
                }
            } catch (_: Exception) {
                "Dns Çözülemedi $query"
            }

            addCommandInfoLine(statusTarget, result, "06", successColor)
        }
    }

    private fun isIpv4Address(value: String): Boolean {
        val parts = value.split(".")

        if (parts.size != 4) return false

        return parts.all { part -> part.toIntOrNull()?.let { number -> number in 0..255 } == true }
    }

    private fun buildReverseDnsName(ip: String): String? {
        val parts = ip.split(".")
        if (parts.size != 4) return null
        if (parts.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true }) return null
        return parts.reversed().joinToString(".") + ".in-addr.arpa"
    }

    private fun encodeDnsName(name: String): ByteArray {
        val output = ArrayList<Byte>()
        val clean = name.trimEnd(*charArrayOf())
        clean.split(".").forEach { label ->
            output.add(label.length.toByte())
            label.toByteArray(Charsets.UTF_8).forEach { output.add(it) }
        }
        output.add(0)
        return output.toByteArray()
    }

    private fun buildPtrDnsQuery(reverseName: String): ByteArray {
        val id = Random.nextInt(0, 65535)

        return byteArrayOf() + encodeDnsName(reverseName) + byteArrayOf()
    }

    private fun readDnsName(data: ByteArray, startOffset: Int): Pair<String, Int> {
        val labels = ArrayList<String>()
        var offset = startOffset
        var jumped = false
        var jumpCount = 0
        var nextOffset = startOffset

        while (offset < data.size) {
            val len = data[offset].toInt() and 0xFF
            if (len == 0) {
                if (!jumped) nextOffset = offset + 1
                break
            }
            // Sıkıştırılmış isim: üst iki bit set ise kalan 14 bit bir konum işaretçisidir.
            if ((len and 0xC0) == 0xC0) {
                val secondByte = if (offset + 1 < data.size) data[offset + 1].toInt() and 0xFF else break
                val pointer = ((len and 0x3F) shl 8) or secondByte
                if (!jumped) nextOffset = offset + 2
                // Her işaretçi iki bayt kaplar; bundan fazla atlama ancak bir döngüde olur.
                jumpCount += 1
                if (jumpCount > data.size / 2) break
                offset = pointer
                jumped = true
                continue
            }
            offset += 1
            if (offset + len > data.size) break
            labels.add(String(data.copyOfRange(offset, offset + len), Charsets.UTF_8))
            offset += len
            if (!jumped) nextOffset = offset
        }

        return labels.joinToString(".").trimEnd(*charArrayOf()) to nextOffset
    }

    private fun resolvePtrWithDnsServer(ip: String, dnsServer: String = "1.1.1.1"): String? {
        val reverseName = buildReverseDnsName(ip) ?: return null
        val query = buildPtrDnsQuery(reverseName)

        DatagramSocket().use { socket ->
            socket.soTimeout = 2500
            socket.send(DatagramPacket(query, query.size, InetSocketAddress(dnsServer, 53)))

            val responseBuffer = ByteArray(512)
            val packet = DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(packet)

            val response = responseBuffer.copyOf(packet.length)
            if (response.size < 12) return null

            val answerCount = ((response[6].toInt() and 0xFF) shl 8) or (response[7].toInt() and 0xFF)
            if (answerCount <= 0) return null

            // Başlıktan sonraki soru bölümü atlanır (isim + tip + sınıf).
            var offset = 12
            offset = readDnsName(response, offset).second + 4

            repeat(answerCount) {
                val read = readDnsName(response, offset)
                offset = read.second
                if (offset + 10 > response.size) return null

                val type = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
                offset += 2
                offset += 2
                offset += 4

                val dataLength = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
                offset += 2
                if (offset + dataLength > response.size) return null

                if (type == 12) {
                    val ptr = readDnsName(response, offset)
                    if (ptr.first.isNotBlank()) return normalizeDnsName(ptr.first)
                }

                offset += dataLength
            }
        }

        return null
    }

    private fun normalizeDnsName(value: String): String {
        return value.trim().trimEnd(*charArrayOf())
    }

    private fun normalizeJoinChannelName(channel: String): String {
        val trimmed = channel.trim()
        if (trimmed.isBlank()) return trimmed
        return if (trimmed.startsWith("#")) trimmed else "#$trimmed"
    }

    private fun isStatusTarget(target: String): Boolean {
        return ircEquals(target, statusTarget)
    }

    private fun ircCaseFold(value: String?): String {
        if (value.isNullOrBlank()) return ""
        return value
            .lowercase()
            .map { char ->
                when (char) {
                    '[' -> '{'
                    ']' -> '}'
                    '\\' -> '|'
                    '^' -> '~'
                    else -> char
                }
            }
            .joinToString("")
    }

    private fun ircEquals(first: String, second: String): Boolean {
        return ircCaseFold(first) == ircCaseFold(second)
    }

    private fun sendUnknownSlashCommandAsRaw(command: String, rest: String) {
        val rawCommand = if (rest.isBlank()) command else "$command $rest"
        markServerMessageSent()
        sendRawToVayBeIRCService(rawCommand)
    }

    private fun addCommandParameterError(target: String, commandName: String) {
        val fakeInput = "" + commandName + ""
        addDebugMessage(
            message = fakeInput,
            target = target.ifBlank { statusTarget },
            colorizeTimestamp = true,
            timestampColor = 0xFF00007F.toInt()
        )
    }

    private fun addDebugMessage(
        message: String,
        target: String = "",
        isGlobal: Boolean = false,
        colorizeTimestamp: Boolean = false,
        timestampColor: Int? = null,
        showTimestamp: Boolean = true,
        rowBackgroundColor: Int? = null,
        rowBorderColor: Int? = null,
        rowBorderRadiusDp: Float = 5f
    ) {
        val safeTarget = target.ifBlank { getCurrentActiveTarget() }
        val visibleMessage = EmojiShortcodeMap.convertShortcodeToEmojiForDisplay(message)
        val parsedMessage = IRCTextFormatter.parse(visibleMessage)

        addDebugFormattedMessage(
            target = safeTarget,
            prefix = "",
            formattedText = parsedMessage,
            isGlobal = isGlobal,
            colorizeTimestamp = colorizeTimestamp,
            timestampColor = timestampColor,
            showTimestamp = showTimestamp,
            rowBackgroundColor = rowBackgroundColor,
            rowBorderColor = rowBorderColor,
            rowBorderRadiusDp = rowBorderRadiusDp
        )
    }

    private fun addDebugFormattedMessage(
        target: String,
        prefix: String,
        formattedText: IRCFormattedText,
        isGlobal: Boolean = false,
        colorizeTimestamp: Boolean = false,
        timestampColor: Int? = null,
        showTimestamp: Boolean = true,
        rowBackgroundColor: Int? = null,
        rowBorderColor: Int? = null,
        rowBorderRadiusDp: Float = 5f
    ) {
        val safeTarget = target.ifBlank { statusTarget }
        VayBeIRCRuntimeStore.appendFormattedMessage(
            safeTarget,
            prefix,
            formattedText,
            isGlobal,
            colorizeTimestamp,
            timestampColor,
            showTimestamp,
            rowBackgroundColor,
            rowBorderColor,
            rowBorderRadiusDp
        )
        if (!ircEquals(safeTarget, getCurrentActiveTarget())) {
            VayBeIRCRuntimeStore.markTargetUnread(safeTarget, false)
        }
    }

}
