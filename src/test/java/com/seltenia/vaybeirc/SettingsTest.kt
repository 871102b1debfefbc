/*
 * Drives the settings pages through MainActivity against ngircd and checks what they store in
 * SharedPreferences and how the app then acts. The tests cover the part message used by /part,
 * reset to AppSettings defaults, and browsing, sharing, deleting and clearing logs. Helpers switch
 * logging on, have a raw client write a line into today's channel log, and click by exact text;
 * the raw observer is closed in tearDown.
 */
package com.seltenia.vaybeirc

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val channel = "#" + TestServers.uniqueNick("set")
    /**
     * A getter, so each use reads through the current activity, which recreate() replaces.
     */
    private val prefs get() = rule.activity.getSharedPreferences("vaybeirc_app_settings", Context.MODE_PRIVATE)
    private val logsDir get() = File(rule.activity.filesDir, "VayBeIRC/logs")

    /**
     * Set by joinWithAnother; it stays null when a test makes no observer, hence the safe call in
     * tearDown.
     */
    private var other: RawIrcClient? = null

    @After
    fun tearDown() {
        other?.close()
        app.finish()
    }

    @Test
    fun partMessageIsSavedAndUsedByTheNextPart() {
        // ASCII: the app speaks windows-1254, the observer reads UTF-8.
        val message = "gule gule " + TestServers.uniqueNick("")
        openSettings("Genel")
        rule.onNodeWithTag("settings_part_message").performTextReplacement(message)
        // The value is stored as soon as it is typed, without leaving the page.
        assertEquals(message, prefs.getString("partMessage", null))

        // The part below runs in a recreated activity.
        rule.activityRule.scenario.recreate()
        app.login(TestServers.uniqueNick("part"))
        val observer = joinWithAnother()
        app.send("/part $channel")
        app.waitFor { app.state.joinedTargets.none { it.equals(channel, ignoreCase = true) } }
        // endsWith skips the sender's prefix; the message must arrive byte for byte, hence the
        // ASCII text.
        observer.awaitLine { it.endsWith("PART $channel :$message") }
    }

    @Test
    fun resetBringsTheDefaultsBack() {
        openSettings("Genel")
        rule.onNodeWithTag("settings_part_message").performTextReplacement("başka")
        // Back from the Genel page to the settings list, where the reset is.
        click("‹")
        click("Varsayılanlara Sıfırla")
        click("Evet, Sıfırla")
        // The stored value now equals the default of a fresh AppSettings().
        assertEquals(AppSettings().partMessage, prefs.getString("partMessage", null))
        click("Genel")
        rule.onNodeWithTag("settings_part_message").assertTextContains(AppSettings().partMessage)
    }

    @Test
    fun loggedChannelMessageIsBrowsedSharedAndDeleted() {
        val file = logChannelMessage("merhaba log")
        openSettings("Loglar")
        click("Kanal Logları")
        click(channel)
        click(file.name)
        app.waitFor { app.hasText("merhaba log") }

        click("Paylaş")
        // Each startedShare() consumes one recorded start, so each share here is read right after
        // it is made.
        val send = startedShare()
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream goes through the app's FileProvider authority and reads back through the
        // content resolver.
        assertEquals("com.seltenia.vaybeirc.fileprovider", uri.authority)
        assertTrue(rule.activity.contentResolver.openInputStream(uri)!!.reader().readText().contains("merhaba log"))
        // The export name loses the characters a file name cannot hold, and a blank one becomes "log".
        MainActivity.shareLog(rule.activity, file, " a/b:c.txt ")
        assertEquals("a_b_c.txt", startedShare().getStringExtra(Intent.EXTRA_SUBJECT))
        MainActivity.shareLog(rule.activity, file, " ")
        // The .txt ending is kept: a blank name gives "log.txt".
        assertEquals("log.txt", startedShare().getStringExtra(Intent.EXTRA_SUBJECT))

        click("Logu Sil")
        click("Sil")
        // Sil confirms the deletion, and the file is removed from disk.
        assertFalse(file.exists())
        app.waitFor { app.hasText("Log bulunamadı.") }
    }

    @Test
    fun clearRemovesEveryLog() {
        logChannelMessage("silinecek")
        openSettings("Loglar")
        click("Tüm Logları Temizle")
        click("Temizle")
        // Only files must be gone; walk also lists folders, which may stay.
        assertTrue(logsDir.walk().none { it.isFile })
        click("Kanal Logları")
        app.waitFor { app.hasText("Log bulunamadı.") }
    }

    /** Turns logging on, logs in, and has another user say [text] in the channel; returns today's log file. */
    private fun logChannelMessage(text: String): File {
        openSettings("Loglar")
        // Logging is switched on, then two back presses leave the Loglar page and the settings
        // list before login.
        click("Loglamayı etkinleştir")
        click("‹")
        click("‹")
        app.login(TestServers.uniqueNick("log"))
        joinWithAnother().send("PRIVMSG $channel :$text")
        // Locale.ROOT keeps the date digits ASCII whatever the default locale is.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()) + ".txt"
        val file = File(logsDir, "channels/$channel/$today")
        // Waits for the text in the file, not only for the file to exist.
        app.waitFor { file.exists() && file.readText().contains(text) }
        return file
    }

    /** Joins the channel, then a second user (who stays till the end, so nothing more is logged). */
    private fun joinWithAnother(): RawIrcClient {
        app.send("/join $channel")
        app.waitFor { app.state.joinedTargets.any { it.equals(channel, ignoreCase = true) } }
        return RawIrcClient(TestServers.uniqueNick("obs")).also {
            other = it
            it.join(channel)
        }
    }

    private fun openSettings(page: String) {
        // onFirst picks one node when more than one carries the Menü description.
        app.waitFor { rule.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Menü").onFirst().performClick()
        click("Ayarlar")
        click(page)
    }

    private fun click(text: String) {
        // Exact text only, so a longer label that contains it does not count.
        app.waitFor { app.hasText(text, substring = false) }
        // Only the settings pages scroll; elsewhere there is nothing to scroll.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        app.waitFor { true }
    }

    /** The ACTION_SEND inside the chooser the activity started last. */
    private fun startedShare(): Intent {
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // The chooser carries the real ACTION_SEND in EXTRA_INTENT.
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send
    }
}
