/*
 * Checks the notifications posted on the vaybeirc_messages channel while a RawIrcClient peer
 * shares a channel with the app. In the foreground, a mention only adds a chat line. In the
 * background, it posts a single notification whose text keeps the IRC colour as a span and whose
 * tap intent names the channel. Delivering that intent switches to the channel and clears the
 * notification. A mention from a blocked nick posts nothing, but a private message from that nick
 * still does.
 */
package com.seltenia.vaybeirc

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.RawIrcClient
import com.seltenia.testsupport.TestServers
import org.junit.After
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val nick = TestServers.uniqueNick("note")
    private val channel = "#" + TestServers.uniqueNick("note")
    /**
     * peer is lateinit because only tests that call loginWithAPeerInTheChannel create it, and
     * tearDown checks isInitialized before closing it.
     */
    private lateinit var peer: RawIrcClient

    @After
    fun tearDown() {
        if (::peer.isInitialized) peer.close()
        app.finish()
    }

    /** Logs in with notifications allowed, joins [channel] and brings a second user into it. */
    private fun loginWithAPeerInTheChannel() {
        // Permission is granted before login, so posting is allowed by the time any message
        // arrives.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.login(nick)
        app.join(channel)
        peer = RawIrcClient(TestServers.uniqueNick("peer")).apply { join(channel) }
    }

    /** The message notifications posted so far (the persistent one has its own channel). */
    private fun messageNotifications(): List<Notification> =
        shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == "vaybeirc_messages" }

    private fun toBackground() {
        // Moving to CREATED takes the activity through onPause and onStop without destroying it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.host.pump()
    }

    @Test
    fun aMentionNotifiesOnlyInTheBackgroundAndItsTapOpensTheChannel() {
        loginWithAPeerInTheChannel()
        peer.send("PRIVMSG $channel :$nick: in front")
        app.waitFor { app.lines(channel).any { it.endsWith("$nick: in front") } }
        // The line is already on screen, so an empty list here shows that a foreground mention
        // does not notify.
        assertTrue(messageNotifications().isEmpty())

        // Clicking the first Status node leaves the channel, so the channel is no longer the
        // active target when the next mention arrives.
        rule.onAllNodesWithText("Status")[0].performClick()
        app.waitFor { app.state.activeTarget == "Status" }
        toBackground()
        peer.send("PRIVMSG $channel :$nick: \u000304behind")
        app.waitFor { messageNotifications().isNotEmpty() }
        val notification = messageNotifications().single()
        // the IRC colour comes through as a span of the notification's text
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT) as Spanned
        assertTrue(text.toString().endsWith("$nick: behind"))
        assertEquals(1, text.getSpans(0, text.length, ForegroundColorSpan::class.java).size)
        val tapIntent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(channel, tapIntent.getStringExtra("extra_notification_open_target"))

        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The tap as the running activity gets it (CLEAR_TOP, SINGLE_TOP), on a copy of its own intent so the
        // scenario still knows the activity once onNewIntent has set it.
        rule.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(it.intent).putExtras(tapIntent))
        }
        // Both conditions must hold together: the tap switched the target, and the notification
        // was removed.
        app.waitFor { app.state.activeTarget == channel && messageNotifications().isEmpty() }
    }

    @Test
    fun inTheBackgroundAPrivateMessageNotifiesButAMentionFromAMentionBlockedNickDoesNot() {
        loginWithAPeerInTheChannel()
        // The block list is written after login and before the messages, so it has to apply to
        // settings changed while connected.
        application.getSharedPreferences("vaybeirc_app_settings", Context.MODE_PRIVATE).edit()
            .putString("mentionBlockedNickList", peer.nick).commit()

        toBackground()
        peer.send("PRIVMSG $channel :$nick: blocked")
        peer.send("PRIVMSG $nick :private")
        app.waitFor { messageNotifications().isNotEmpty() }
        // single() fails if the blocked mention also notified, so the one notification must be the
        // private message, which targets the peer's nick.
        val notification = messageNotifications().single()
        assertEquals(peer.nick, shadowOf(notification.contentIntent).savedIntent.getStringExtra("extra_notification_open_target"))
        assertTrue(app.lines(channel).any { it.endsWith("$nick: blocked") })
    }
}
