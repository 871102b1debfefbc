/*
 * Checks durt in both directions with a RawIrcClient peer. Sending /durt must reach the peer as a
 * CTCP DURT PRIVMSG, echo a line in the channel and raise durtVisualTick by exactly one. A second
 * durt, sent at once from the nick menu, must be refused with a seconds-left count between 1 and
 * 60. Receiving a DURT must raise the tick, broadcast the effect intent carrying the sender's
 * nick, write a Status line and vibrate for 500 ms.
 */
package com.seltenia.vaybeirc

import android.app.Application
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DurtTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    /**
     * This is nullable so that tearDown closes a peer only when a test created one; each test
     * stores its client here through also.
     */
    private var other: RawIrcClient? = null

    @After
    fun tearDown() {
        other?.close()
        app.finish()
    }

    @Test
    fun durtReachesTheNickAsCtcpAndASecondAtOnceFromTheNickMenuIsRefusedWithSecondsLeft() {
        val channel = "#" + TestServers.uniqueNick("durt")
        app.login(TestServers.uniqueNick("durt"))
        app.join(channel)
        val peer = RawIrcClient(TestServers.uniqueNick("peer")).also { other = it }
        peer.join(channel)

        // The tick is read before sending, so the assertion below checks an increase of exactly
        // one from whatever value it had.
        val tickBefore = app.state.durtVisualTick
        app.send("/durt ${peer.nick}")
        peer.awaitLine { it.endsWith("PRIVMSG ${peer.nick} :\u0001DURT\u0001") }
        app.waitFor { app.lines(channel).any { it.contains("-> *${peer.nick}* dürtüldü :)") } }
        assertEquals(tickBefore + 1, app.state.durtVisualTick)

        rule.onNodeWithText("Nickler").performClick()
        app.waitFor { app.hasText(peer.nick, substring = false) }
        rule.onNodeWithText(peer.nick).performClick()
        app.waitFor { app.hasText("Dürt", substring = false) }
        rule.onNodeWithText("Dürt").performClick()
        app.waitFor { app.lines(channel).any { it.contains("nickini tekrar dürtebilmek için") } }
        // last picks the newest refusal line if more than one matches.
        val refusal = app.lines(channel).last { it.contains("nickini tekrar dürtebilmek için") }
        // The seconds are read from the refusal text. For example, "için 42 saniye" gives 42,
        // which must lie in 1..60.
        val seconds = Regex("""için (\d+) saniye""").find(refusal)!!.groupValues[1].toLong()
        assertTrue(refusal, seconds in 1..60)
    }

    @Test
    fun aDurtReceivedStartsTheEffect() {
        val nick = TestServers.uniqueNick("durt")
        app.login(nick)
        val peer = RawIrcClient(TestServers.uniqueNick("peer")).also { other = it }
        val tickBefore = app.state.durtVisualTick

        peer.send("PRIVMSG $nick :\u0001DURT\u0001")
        app.waitFor { app.state.durtVisualTick == tickBefore + 1 }

        val application = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric records sent broadcasts on the application's shadow, and last takes the most
        // recent one with the effect action.
        val effect = shadowOf(application).broadcastIntents.last { it.action == "com.seltenia.vaybeirc.action.IRC_DURT_EFFECT" }
        assertEquals(peer.nick, effect.getStringExtra("com.seltenia.vaybeirc.extra.IRC_DURT_FROM_NICK"))
        assertTrue(app.lines("Status").any { it.contains("${peer.nick} sizi dürttü!") })
        // The foreground durt vibration setting is on by default.
        val vibrator = app.host.service!!.getSystemService(VibratorManager::class.java).defaultVibrator
        assertEquals(500L, shadowOf(vibrator).milliseconds)
    }
}
