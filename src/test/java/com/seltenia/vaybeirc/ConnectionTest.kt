/*
 * Logs the app in to the IRC server that TestServers provides and waits until "End of MOTD"
 * reaches the screen. It then checks that a Status line welcomes the exact nick used, and that
 * this nick was saved under "nick" in the login settings preferences.
 */
package com.seltenia.vaybeirc

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    init {
        // This init block runs before the rule property below is initialised, so it finishes
        // before any activity starts.
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }

    @After
    fun tearDown() = app.finish()

    @Test
    fun connectShowsTheServersLinesInStatus() {
        val nick = TestServers.uniqueNick("vay")
        app.login(nick)
        app.waitFor { app.hasText("End of MOTD") }
        assertTrue(app.lines("Status").any { it.startsWith("Welcome to the Internet Relay Network $nick") })
        // the nick typed at login is the one the next start shows
        assertEquals(nick, rule.activity.getSharedPreferences("vaybeirc_login_settings", 0).getString("nick", null))
    }
}
