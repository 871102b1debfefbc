/*
 * Exercises the login screen with no server. A nick typed in the user settings must appear in the
 * login field after the activity is recreated. A blank nick must show an error and send no CONNECT
 * action to the host. The about page must open from the menu and go back to the login screen.
 */
package com.seltenia.vaybeirc

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }

    @After
    fun tearDown() = app.finish()

    private fun openMenuItem(text: String) {
        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText(text).performClick()
        // Lets Compose settle so the page opened by the item is composed before the caller looks
        // for its nodes.
        rule.waitForIdle()
    }

    @Test
    fun aNewActivityShowsTheSavedNick() {
        val nick = TestServers.uniqueNick("kayit")
        app.waitFor { app.hasText("Bağlan") }
        openMenuItem("Ayarlar")
        rule.onNodeWithText("Kullanıcı Bilgileri").performClick()
        rule.onNodeWithTag("settings_nick").performTextReplacement(nick)
        // recreate() builds a new activity instance, so the nick in the field must come from
        // stored settings rather than the old composition.
        rule.activityRule.scenario.recreate()
        app.waitFor { app.hasText("Bağlan") }
        rule.onNodeWithTag("login_nick").assertTextContains(nick)
    }

    @Test
    fun aBlankNickIsRefused() {
        app.waitFor { app.hasText("Bağlan") }
        // Two spaces are used, so whitespace-only input must also count as blank, not just the
        // empty string.
        rule.onNodeWithTag("login_nick").performTextReplacement("  ")
        rule.onNodeWithText("Bağlan").performClick()
        app.waitFor { app.hasText("Nick boş bırakılamaz.") }
        assertFalse(app.host.handled.any { it.action == "com.seltenia.vaybeirc.action.CONNECT" })
    }

    @Test
    fun aboutOpensAndReturns() {
        app.waitFor { app.hasText("Bağlan") }
        openMenuItem("Hakkında")
        app.waitFor { app.hasText("Sürüm " + VayBeIRCAppConfig.appVersionName) }
        rule.onNodeWithText("‹").performClick()
        app.waitFor { app.hasText("Bağlan") }
    }
}
