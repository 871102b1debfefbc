/*
 * Drives the nick list and nick menu of a channel shared by the app and a RawIrcClient. The helper
 * logs in and, if asked, opers up. It joins first so the app holds op, waits for the other nick in
 * the runtime state and on screen, then opens that nick's menu. The tests check the ordering and
 * the Status whois reply, a MODE +o followed by the new @ prefix, and the confirmations before
 * KICK and KILL reach the other client.
 */
package com.seltenia.vaybeirc

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so the chat menu and the nick menu fit.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NickListTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val me = TestServers.uniqueNick("vay")
    private val channel = "#" + TestServers.uniqueNick("nl")
    /**
     * The client is created with the test instance, so each test has its own, and tearDown always
     * closes it.
     */
    private val other = RawIrcClient(TestServers.uniqueNick("raw"))

    @After
    fun tearDown() {
        app.finish()
        other.close()
    }

    // The app joins first (and is op), the raw client after it; the nick panel is opened with the other nick's menu.
    // With [oper], the app logs in as IRC operator first, as a user would with /oper.
    private fun openMenuOfOther(oper: Boolean = false) {
        app.login(me)
        if (oper) {
            app.send("/oper ${TestServers.OPER_NAME} ${TestServers.OPER_PASSWORD}")
            app.waitFor { app.state.operLoggedIn }
        }
        app.join(channel)
        other.join(channel)
        // The app must know the other nick in its channel state before the nick panel is opened.
        app.waitFor { app.state.channelNickItemsByTarget.values.any { list -> list.any { it.nick == other.nick } } }
        rule.onNodeWithText("Nickler").performClick()
        // substring = false matches the whole node text, so "@$me" confirms the op prefix itself.
        app.waitFor { app.hasText("@$me", substring = false) && app.hasText(other.nick, substring = false) }
        rule.onNodeWithText(other.nick).performClick()
        app.waitFor { app.hasText("Whois") }
    }

    @Test
    fun nickListShowsOwnOpFirstAndWhoisIsAnsweredInStatus() {
        openMenuOfOther()
        // The expected order is prefix plus nick, with the app's op entry first, for example
        // "@vay…" followed by the bare other nick.
        assertEquals(listOf("@$me", other.nick), VayBeIRCRuntimeStore.getNickItems(channel).map { it.prefix + it.nick })
        rule.onNodeWithText("Whois").performClick()
        app.waitFor { app.lines("Status").any { it.contains(other.nick) && it.contains("127.0.0.1") } }
    }

    @Test
    fun opFromExtraSendsModeAndTheListShowsTheNewPrefix() {
        openMenuOfOther()
        rule.onNodeWithText("Ekstra ›").performClick()
        app.waitFor { app.hasText("OP (+o) Ver") }
        rule.onNodeWithText("OP (+o) Ver").performClick()
        app.host.pump()
        other.awaitLine { it.contains(" MODE $channel +o ${other.nick}", ignoreCase = true) }
        app.waitFor { app.hasText("@${other.nick}", substring = false) }
    }

    @Test
    fun kickIsConfirmedFirstAndThenSent() {
        openMenuOfOther()
        rule.onNodeWithText("Ekstra ›").performClick()
        app.waitFor { app.hasText("Kick At") }
        rule.onNodeWithText("Kick At").performClick()
        app.waitFor { app.hasText("${other.nick} için Kick At uygulansın mı?") }
        rule.onNodeWithText("Uygula").performClick()
        app.host.pump()
        // The space after the nick makes this a whole-nick match that ends where the kick reason
        // begins.
        other.awaitLine { it.contains(" KICK $channel ${other.nick} ", ignoreCase = true) }
    }

    @Test
    fun killOfAnOperIsConfirmedAndDisconnectsTheOther() {
        openMenuOfOther(oper = true)
        rule.onNodeWithText("Kill").performClick()
        app.waitFor { app.hasText("${other.nick} için Kill uygulansın mı?") }
        rule.onNodeWithText("Uygula").performClick()
        app.host.pump()
        // Either the server's ERROR on the killed connection or the KILL line itself is accepted
        // as proof.
        other.awaitLine { it.startsWith("ERROR ") || it.contains(" KILL ${other.nick} ", ignoreCase = true) }
    }
}
