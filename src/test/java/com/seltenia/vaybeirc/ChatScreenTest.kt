package com.seltenia.vaybeirc

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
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
class ChatScreenTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val nick = TestServers.uniqueNick("vay")
    private val channel = "#" + TestServers.uniqueNick("oda")
    private val otherClient = lazy { RawIrcClient(TestServers.uniqueNick("diger")).apply { join(channel) } }
    private val other by otherClient

    @After
    fun tearDown() {
        app.finish()
        if (otherClient.isInitialized()) other.close()
    }

    /** Logs in, joins [channel] from the composer, then lets [other] in. */
    private fun loginAndJoin() {
        app.login(nick)
        app.join(channel)
        app.waitFor { app.lines(channel).any { it.contains(other.nick) } }
    }

    private fun clickMenu(text: String) {
        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText(text).performScrollTo().performClick()
        app.host.pump()
    }

    private fun composerText() =
        rule.onNodeWithTag("composer").fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Test
    fun aMessageTypedInAChannelReachesItAndShows() {
        loginAndJoin()
        app.send("herkese selam")
        other.awaitLine { it.endsWith(" PRIVMSG $channel :herkese selam") }
        app.waitFor { app.hasText("herkese selam") }
        assertTrue(app.lines(channel).any { it.endsWith("$nick> herkese selam") })
    }

    @Test
    fun aTabTapSwitchesThePage() {
        loginAndJoin()
        other.send("PRIVMSG $channel :kanal satiri")
        app.waitFor { app.hasText("kanal satiri") }
        rule.onNode(hasText("Status", substring = false) and hasClickAction()).performClick()
        app.waitFor { app.state.activeTarget == "Status" && !app.hasText("kanal satiri") }
        assertTrue(app.hasText(app.lines("Status").last()))
        rule.onNode(hasText(channel, substring = false) and hasClickAction()).performClick()
        app.waitFor { app.state.activeTarget.equals(channel, ignoreCase = true) && app.hasText("kanal satiri") }
    }

    @Test
    fun slashCommandsReachTheServerAsBuilt() {
        loginAndJoin()
        app.send("/msg ${other.nick} ozel selam")
        other.awaitLine { it.endsWith(" PRIVMSG ${other.nick} :ozel selam") }
        app.send("/me el sallar")
        other.awaitLine { it.endsWith(" PRIVMSG $channel :\u0001ACTION el sallar\u0001") }
        app.send("/notice ${other.nick} not")
        other.awaitLine { it.endsWith(" NOTICE ${other.nick} :not") }
        app.send("/topic $channel :yeni konu")
        other.awaitLine { it.endsWith(" TOPIC $channel :yeni konu") }
        app.send("/part")
        other.awaitLine { it.startsWith(":$nick!") && it.contains(" PART $channel") }
    }

    @Test
    fun theVolumeKeysRecallTheSentMessages() {
        app.login(nick)
        app.send("bir")
        app.send("iki")
        fun press(keyCode: Int): String {
            rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) }
            rule.waitForIdle()
            return composerText()
        }
        assertEquals("iki", press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals("bir", press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals("iki", press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals("", press(KeyEvent.KEYCODE_VOLUME_DOWN))
    }

    @Test
    fun theTopBarShowsThePingAfterAResume() {
        app.login(nick)
        app.waitFor { app.state.pingText.endsWith(" ms") }
        VayBeIRCRuntimeStore.setPingText("-")
        val before = app.host.handled.size
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitFor {
            app.host.handled.drop(before).any { it.action == "com.seltenia.vaybeirc.action.PING_NOW" } &&
                app.state.pingText.endsWith(" ms")
        }
        assertTrue(app.hasText("Ping: " + app.state.pingText, substring = false))
    }

    @Test
    fun reconnectKeepsTheWindowsAndExitStopsTheService() {
        loginAndJoin()
        clickMenu("Yeniden Bağlan")
        other.awaitLine { it.startsWith(":$nick!") && it.contains(" JOIN ") }
        app.waitFor { app.state.connectionAlive }
        assertTrue(app.state.targets.any { it.equals(channel, ignoreCase = true) })
        val service = app.host.service!!
        clickMenu("Çıkış")
        app.waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(listOf("Status"), app.state.targets)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun aLineShowsItsNickColoursAndOpensItsUrl() {
        loginAndJoin()
        val url = "http://vaybe.example/sayfa"
        other.send("PRIVMSG $channel :\u000304kirmizi\u000f bak $url")
        app.waitFor { app.hasText(url) }
        val node = rule.onNode(hasText(url, substring = true)).fetchSemanticsNode()
        val text = node.config[SemanticsProperties.Text].first()
        fun styleAt(part: String) = text.spanStyles.filter { text.text.indexOf(part) in it.start until it.end }
        assertTrue(text.text, text.text.contains("<${other.nick}> kirmizi bak $url"))
        assertTrue(styleAt(other.nick).any { it.item.fontWeight == FontWeight.SemiBold })
        assertTrue(styleAt("kirmizi").any { it.item.color == Color(0xFFFF0000) })
        assertEquals(url, text.getStringAnnotations("CHAT_URL", text.text.indexOf(url), text.text.length).single().item)

        // Robolectric's plain text layout maps taps only to a line's ends, so the tap goes to a line that begins with
        // the URL: the server's reply to a WHOIS of it, in Status, with timestamps off.
        rule.runOnUiThread { MainActivity.updateAppSettings(rule.activity, AppSettings(appearanceShowTimestamps = false)) }
        app.send("/whois $url")
        rule.onNode(hasText("Status", substring = false) and hasClickAction()).performClick()
        app.waitFor { app.hasText("$url No such nick") }
        rule.onNode(hasText("$url No such nick", substring = true)).performTouchInput { click(Offset(1f, centerY)) }
        rule.waitForIdle()
        val shadowApp = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val started = generateSequence { shadowApp.nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == url })
    }
}
