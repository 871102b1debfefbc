package com.seltenia.vaybeirc

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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

// A phone-sized screen, so the chat menu and the nick menu fit.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BanListTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val channel = "#" + TestServers.uniqueNick("bl")
    private val other = RawIrcClient(TestServers.uniqueNick("raw"))

    @After
    fun tearDown() {
        app.finish()
        other.close()
    }

    @Test
    fun banListShowsTheChannelsBanAndRemovesIt() {
        app.login(TestServers.uniqueNick("vay"))
        app.send("/join $channel")
        app.waitFor { app.state.activeTarget.equals(channel, ignoreCase = true) }
        other.join(channel)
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
