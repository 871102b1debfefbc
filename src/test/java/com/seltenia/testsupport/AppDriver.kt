package com.seltenia.testsupport

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.seltenia.vaybeirc.MainActivity
import com.seltenia.vaybeirc.VayBeIRCRuntimeState
import com.seltenia.vaybeirc.VayBeIRCRuntimeStore
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as a person would: MainActivity under a Compose rule, its service through [AppHost], the store as
 * the screens see it.
 */
class AppDriver(val rule: AndroidComposeTestRule<*, MainActivity>) {
    val host = AppHost()

    val state: VayBeIRCRuntimeState get() = VayBeIRCRuntimeStore.state.value

    /**
     * Waits until [condition] holds, handing the activity's service starts on and letting the UI settle meanwhile. The
     * main looper is run too: the service's broadcasts reach the activity through it, and waitUntil does not run it.
     */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        rule.waitUntil(timeoutMs) {
            host.pump()
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
        host.pump()
        rule.waitForIdle()
    }

    fun hasText(text: String, substring: Boolean = true): Boolean =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** The lines of one window, as plain text with their prefixes. */
    fun lines(target: String): List<String> =
        state.messagesByTarget.entries.firstOrNull { it.key.equals(target, ignoreCase = true) }?.value.orEmpty()
            .map { it.prefix + it.formattedText.plainText }

    /** Logs in from the login screen with [nick] and waits for the server's welcome. */
    fun login(nick: String) {
        waitFor(60_000) { hasText("Bağlan") }
        rule.onNodeWithTag("login_nick").performTextReplacement(nick)
        rule.onNodeWithText("Bağlan").performClick()
        waitFor(60_000) { state.connectionAlive && state.currentNick == nick }
    }

    /** Types [text] in the composer and sends it, as to the active window. */
    fun send(text: String) {
        rule.onNodeWithTag("composer").performTextReplacement(text)
        rule.onNodeWithTag("send").performClick()
        host.pump()
    }

    /** Joins [channel] from the composer and waits until it is the window in front. */
    fun join(channel: String) {
        send("/join $channel")
        waitFor { state.activeTarget == channel }
    }

    fun finish() {
        host.stop()
    }
}
