/*
 * Runs the real app under Robolectric against ngircd, with raw IRC clients standing in for other
 * users. Checks are made on three levels: the runtime store's nick lists, app.state, and the
 * Compose screen by text or tag. Every raw client comes from other() so tearDown can close it
 * after the app is finished. Steps that change settings must run from the login screen, before
 * app.login or connectAs.
 */
package com.seltenia.vaybeirc

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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

/**
 * Chat traffic through MainActivity, the service and the store against ngircd, with raw clients on the other side.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceChatTest {
    /**
     * JUnit builds a new instance for each test, and this call runs before the rule property below
     * is initialised.
     */
    init {
        TestServers.ngircd()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, so AppDriver is built from the rule only when a test or tearDown first touches it.
     */
    private val app by lazy { AppDriver(rule) }
    /**
     * Raw clients opened by a test; tearDown closes each one after finishing the app.
     */
    private val others = mutableListOf<RawIrcClient>()

    @After
    fun tearDown() {
        app.finish()
        others.forEach { it.close() }
    }

    private fun other() = RawIrcClient(TestServers.uniqueNick("raw")).also { others += it }

    private fun channel() = "#" + TestServers.uniqueNick("kanal")

    /** Types /join in the composer and waits until the channel's nick list has arrived. */
    private fun join(channel: String) {
        app.send("/join $channel")
        // Waits on the store rather than the screen; in a fresh channel the first entry is the
        // app's own nick.
        app.waitFor { VayBeIRCRuntimeStore.getNickItems(channel).isNotEmpty() }
    }

    /** Sets one field of a settings page from the login screen's menu and comes back to the login screen. */
    private fun setSetting(page: String, tag: String, value: String) {
        // Precondition: the login screen, recognised by its Bağlan button, so this must run before
        // logging in.
        app.waitFor { app.hasText("Bağlan") }
        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Ayarlar").performClick()
        rule.onNodeWithText(page).performClick()
        rule.onNodeWithTag(tag).performTextReplacement(value)
        // Two back presses: one leaves the page, one leaves the settings list. Both go through the
        // dispatcher on the UI thread.
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        app.waitFor { app.hasText("Bağlan") }
    }

    /**
     * Unlike app.login it waits for nothing; each caller waits for the outcome it expects.
     */
    private fun connectAs(nick: String) {
        rule.onNodeWithTag("login_nick").performTextReplacement(nick)
        rule.onNodeWithText("Bağlan").performClick()
    }

    @Test
    fun joinTypedInTheComposerOpensTheChannelWithItsNickListAndMessages() {
        val nick = TestServers.uniqueNick("vay")
        val channel = channel()
        app.login(nick)
        join(channel)
        val other = other()
        other.join(channel)
        app.waitFor { VayBeIRCRuntimeStore.getNickItems(channel).any { it.nick == other.nick } }
        // Typing /join also brings the new channel to the front.
        assertEquals(channel, app.state.activeTarget)
        // The first to join a fresh channel is its operator, shown with the "@" prefix.
        assertTrue(VayBeIRCRuntimeStore.getNickItems(channel).any { it.nick == nick && it.prefix == "@" })

        other.send("PRIVMSG $channel :merhaba kanal")
        app.waitFor { app.hasText("merhaba kanal") }
        // Channel lines are kept as "<nick> text".
        assertTrue("<${other.nick}> merhaba kanal" in app.lines(channel))

        rule.onNodeWithText("Nickler").performClick()
        // Exact matches: the app's own entry shows as "@nick", and the raw client's has no prefix.
        app.waitFor { app.hasText("@$nick", substring = false) && app.hasText(other.nick, substring = false) }
    }

    @Test
    fun privateMessageOpensAPrivateWindow() {
        val nick = TestServers.uniqueNick("vay")
        app.login(nick)
        val other = other()
        other.send("PRIVMSG $nick :selam sana")
        // The window is keyed by the sender's nick, not by the app's own nick that the message was
        // addressed to.
        app.waitFor { "<${other.nick}> selam sana" in app.lines(other.nick) }
        assertTrue(app.state.privateTargets.contains(other.nick))
    }

    @Test
    fun rawAndUnknownSlashCommandsReachTheServer() {
        val nick = TestServers.uniqueNick("vay")
        app.login(nick)
        val other = other()
        app.send("/raw PRIVMSG ${other.nick} :ham satir")
        // The relayed line starts with the app's ":nick!" prefix; endsWith skips the user and host
        // in between.
        other.awaitLine { it.startsWith(":$nick!") && it.endsWith("PRIVMSG ${other.nick} :ham satir") }
        // /privmsg stands for an unknown command here; it must still arrive as a PRIVMSG.
        app.send("/privmsg ${other.nick} :bilinmeyen komut")
        other.awaitLine { it.startsWith(":$nick!") && it.endsWith("PRIVMSG ${other.nick} :bilinmeyen komut") }
    }

    @Test
    fun takenNickFallsBackToTheAlternativeNick() {
        val holder = other()
        val alternative = TestServers.uniqueNick("alt")
        setSetting("Kullanıcı Bilgileri", "settings_alternative_nick", alternative)
        connectAs(holder.nick)
        // The server refuses holder.nick, so success means the session runs under the alternative
        // nick.
        app.waitFor { app.state.connectionAlive && app.state.currentNick == alternative }
    }

    @Test
    fun bothNicksTakenAsksForANewNickAndConnectsWithIt() {
        val holder = other()
        val alternativeHolder = other()
        // The alternative is taken too, so both tries fail and the app asks for a new nick.
        setSetting("Kullanıcı Bilgileri", "settings_alternative_nick", alternativeHolder.nick)
        connectAs(holder.nick)
        app.waitFor { app.hasText("Yeni Bir Nick Giriniz") }

        val retryNick = TestServers.uniqueNick("yeni")
        // Matches only an editable field inside the dialog, not login_nick on the screen behind
        // it.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(retryNick)
        rule.onNodeWithText("Bağlan").performClick()
        app.waitFor { app.state.connectionAlive && app.state.currentNick == retryNick }
        assertFalse(app.hasText("Yeni Bir Nick Giriniz"))
    }

    @Test
    fun disconnectFromTheMenuQuitsWithTheQuitMessageAndKeepsTheWindows() {
        val nick = TestServers.uniqueNick("vay")
        val channel = channel()
        setSetting("Genel", "settings_quit_message", "Gorusmek uzere")
        app.login(nick)
        join(channel)
        val other = other()
        other.join(channel)

        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Bağlantıyı Kes").performClick()
        app.waitFor { !app.state.connectionAlive }
        // The other user sees the QUIT with the configured message wrapped in double quotes.
        other.awaitLine { it.startsWith(":$nick!") && it.endsWith("QUIT :\"Gorusmek uzere\"") }
        // Disconnecting keeps the channel window and leaves it in front.
        assertTrue(app.state.joinedTargets.contains(channel))
        assertEquals(channel, app.state.activeTarget)
    }

    @Test
    fun exitFromTheMenuQuitsClosesTheWindowsAndStopsTheService() {
        val nick = TestServers.uniqueNick("vay")
        val channel = channel()
        app.login(nick)
        join(channel)
        val other = other()
        other.join(channel)

        // Held here: once it stops itself, AppHost lets it go.
        val service = app.host.service!!
        rule.onNodeWithContentDescription("Menü").performClick()
        // The menu is taller than the small test screen: its last item is scrolled to.
        rule.onNodeWithText("Çıkış").performScrollTo().performClick()
        app.waitFor { shadowOf(service).isStoppedBySelf }
        other.awaitLine { it.startsWith(":$nick!") && " QUIT :" in it }
        assertTrue(rule.activity.isFinishing)
        // Unlike disconnect, exit empties the joined windows.
        assertTrue(app.state.joinedTargets.isEmpty())
    }

    @Test
    fun channelLinesMarkOtherWindowsUnreadOrHighlightedAndBlockedNicksStayHidden() {
        val nick = TestServers.uniqueNick("vay")
        val quiet = channel()
        app.login(nick)
        join(quiet)
        val other = other()
        other.join(quiet)
        val blocked = other()
        blocked.join(quiet)
        // Their join lines land in the window being viewed; another channel then comes in front.
        app.waitFor { VayBeIRCRuntimeStore.getNickItems(quiet).size == 3 }
        join(channel())
        // Nothing is marked on the window that was being viewed when the join lines came.
        assertEquals(null, app.state.attentionStates[quiet.lowercase()])
        // The block list is written straight into the app's preferences; commit returns only after
        // the write.
        rule.activity.getSharedPreferences("vaybeirc_app_settings", Context.MODE_PRIVATE).edit()
            .putString("blockedNickList", blocked.nick).commit()
        // Attention states are keyed by the lower-cased channel name.
        val attention = { app.state.attentionStates[quiet.lowercase()] }

        other.send("PRIVMSG $quiet :sade satir")
        // A plain line in a background channel marks it UNREAD.
        app.waitFor { attention() == VayBeTargetAttentionState.UNREAD }
        other.send("PRIVMSG $quiet :$nick: bak buraya")
        // A line that starts with the app's nick raises it to HIGHLIGHT.
        app.waitFor { attention() == VayBeTargetAttentionState.HIGHLIGHT }
        // A later plain line does not lower HIGHLIGHT back to UNREAD, as asserted below.
        other.send("PRIVMSG $quiet :yine sade")
        blocked.send("PRIVMSG $quiet :gizli satir")
        blocked.send("PRIVMSG $nick :gizli ozel")
        // The server has passed the blocked lines on before it answers this PING.
        blocked.send("PING :sira")
        blocked.awaitLine { " PONG " in it }
        other.send("PRIVMSG $quiet :son satir")
        // The server relays this after the blocked lines on the same connection, so once it shows,
        // the blocked ones have reached the app too.
        app.waitFor { "<${other.nick}> son satir" in app.lines(quiet) }
        assertEquals(VayBeTargetAttentionState.HIGHLIGHT, attention())
        assertTrue(app.lines(quiet).none { "gizli" in it })
        // The blocked nick's private line opens no window.
        assertFalse(app.state.privateTargets.contains(blocked.nick))
    }
}
