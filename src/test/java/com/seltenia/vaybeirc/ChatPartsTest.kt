package com.seltenia.vaybeirc

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so the chat menu fits.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatPartsTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val channel = "#" + TestServers.uniqueNick("cp")
    private val other = RawIrcClient(TestServers.uniqueNick("raw"))

    @After
    fun tearDown() {
        app.finish()
        other.close()
    }

    private fun loginInTheChannelWithTheOther() {
        app.login(TestServers.uniqueNick("vay"))
        app.join(channel)
        other.join(channel)
    }

    @Test
    fun colourFromTheFormatChooserReachesTheServer() {
        loginInTheChannelWithTheOther()

        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("Renk").performClick()
        app.waitFor { app.hasText("Yazı Rengi") }
        rule.onNodeWithTag("irc_color_4").performClick()
        app.send("Renkli")
        other.awaitLine { it.endsWith("PRIVMSG $channel :\u000304Renkli", ignoreCase = true) }
    }

    // The emoji goes out as its shortcode and is shown as the emoji, the own line as the other side's.
    @Test
    fun emojiFromThePanelIsSentAsShortcodeAndShownAsEmoji() {
        loginInTheChannelWithTheOther()

        rule.onNodeWithText("😀").performClick()
        app.waitFor { app.hasText("Yüz İfadeleri") }
        rule.onNodeWithText("😃").performClick()
        rule.onNodeWithTag("send").performClick()
        app.host.pump()
        other.awaitLine { it.endsWith("PRIVMSG $channel ::smiley:", ignoreCase = true) }
        app.waitFor { app.lines(channel).any { it.endsWith("😃") } }

        other.send("PRIVMSG $channel :selam :grinning:")
        app.waitFor { app.lines(channel).any { it.endsWith("selam 😀") } }

        // an animated emoji (the placeholder assets) goes out as its code and is shown as its image; the panel is open
        rule.onNodeWithText("✨").performClick()
        rule.onNodeWithContentDescription(":selam:").performClick()
        rule.onNodeWithTag("send").performClick()
        app.host.pump()
        other.awaitLine { it.endsWith("PRIVMSG $channel ::selam:", ignoreCase = true) }
        app.waitFor { rule.onAllNodesWithContentDescription(":selam:").fetchSemanticsNodes().size == 2 } // cell and line
    }

    @Test
    fun banListShowsTheChannelsBanAndRemovesIt() {
        loginInTheChannelWithTheOther()
        app.send("/mode $channel +b kotu!*@*")
        other.awaitLine { it.contains(" MODE $channel +b kotu!*@*", ignoreCase = true) }

        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Ban Listesi").performClick()
        app.waitFor { app.hasText("Kaldır") }
        rule.onNodeWithText("Kaldır").performClick()
        app.host.pump()
        other.awaitLine { it.contains(" MODE $channel -b kotu!*@*", ignoreCase = true) }
        app.waitFor { app.hasText("Ban yok") }
    }
}
