/*
 * Tests chat logging under filesDir/VayBeIRC/logs, where each target has its own folder and each
 * day a file named yyyy-MM-dd.txt. One test turns logging on through the settings UI. It checks
 * that a peer's line and the app's own line land in the channel's day file, and that the log
 * browser opens that file. The other test seeds an old and a recent file and expects daily
 * auto-clear to remove only the old one.
 */
package com.seltenia.vaybeirc

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val logsRoot by lazy { File(application.filesDir, "VayBeIRC/logs") }
    /**
     * Today's file name is computed once per test instance, using Locale.ROOT so the digits and
     * format do not follow the default locale.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()) + ".txt"
    private var other: RawIrcClient? = null

    @After
    fun tearDown() {
        other?.close()
        app.finish()
    }

    private fun openLogsPage() {
        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Ayarlar").performClick()
        rule.onNodeWithText("Loglar").performClick()
    }

    @Test
    fun withLoggingOnAChannelMessageLandsInItsLogAndTheLogsPagesShowIt() {
        val channel = "#" + TestServers.uniqueNick("log")
        app.login(TestServers.uniqueNick("log"))
        app.join(channel)
        val peer = RawIrcClient(TestServers.uniqueNick("peer")).also { other = it }
        peer.join(channel)

        openLogsPage()
        rule.onNodeWithText("Loglamayı etkinleştir").performClick()
        // Two back presses leave Loglar and Ayarlar before the peer speaks.
        rule.onNodeWithText("‹").performClick()
        rule.onNodeWithText("‹").performClick()
        peer.send("PRIVMSG $channel :into the log")
        val logFile = File(logsRoot, "channels/$channel/$today")
        // Polls until the day file exists and holds the peer's line in its <nick> text form.
        app.waitFor { logFile.exists() && logFile.readText(Charsets.UTF_8).contains("<${peer.nick}> into the log") }
        // the own line, which the activity shows, is logged too
        app.send("mine too")
        app.waitFor { logFile.readText(Charsets.UTF_8).contains("mine too") }

        openLogsPage()
        rule.onNodeWithText("Kanal Logları").performClick()
        rule.onNodeWithText(channel).performClick()
        rule.onNodeWithText(today).performClick()
        app.waitFor { app.hasText("into the log") }
    }

    @Test
    fun autoClearDropsTheFilesOlderThanItsPeriodWhenADaysFileIsStarted() {
        application.getSharedPreferences("vaybeirc_app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("loggingEnabled", true)
            .putBoolean("autoClearLogsEnabled", true)
            .putString("autoClearLogsPeriod", "daily")
            .commit()
        val old = File(logsRoot, "private/someone/2000-01-01.txt").apply { parentFile!!.mkdirs(); writeText("old\n") }
        // The modification time is set 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, or two days, in
        // the past, which is older than the daily period; recent keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L)
        val recent = File(logsRoot, "private/someone/recent.txt").apply { writeText("recent\n") }

        app.login(TestServers.uniqueNick("log"))
        // Once today's Status file exists, a day's file has been started, and the assertions below
        // expect the clear to have run by then.
        app.waitFor { File(logsRoot, "status/Status/$today").exists() }
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
