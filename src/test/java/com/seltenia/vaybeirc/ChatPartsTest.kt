package com.seltenia.vaybeirc

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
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

@RunWith(RobolectricTestRunner::class)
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

    @Test
    fun colourFromTheFormatChooserReachesTheServer() {
        app.login(TestServers.uniqueNick("vay"))
        app.send("/join $channel")
        app.waitFor { app.state.activeTarget.equals(channel, ignoreCase = true) }
        other.join(channel)

        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("Renk").performClick()
        app.waitFor { app.hasText("Yazı Rengi") }
        rule.onNodeWithTag("irc_color_4").performClick()
        app.send("Renkli")
        other.awaitLine { it.endsWith("PRIVMSG $channel :\u000304Renkli", ignoreCase = true) }
    }
}
