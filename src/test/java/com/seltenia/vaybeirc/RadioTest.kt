package com.seltenia.vaybeirc

import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/**
 * The radio plays the stand-in's stream with the real ExoPlayer: HTTPS data source, WAV extractor, audio renderer
 * writing to Robolectric's AudioTrack, whose written bytes the tests count.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RadioTest.RealTimeAudioTrack::class])
class RadioTest {
    /**
     * Robolectric's AudioTrack counts every written frame as played at once, so a live stream would run dry and
     * rebuffer the moment it plays; here the playback head moves with real time while the track plays, as a
     * device's does.
     */
    @Implements(AudioTrack::class)
    class RealTimeAudioTrack : ShadowAudioTrack() {
        @field:RealObject
        private lateinit var track: AudioTrack
        private var playingSinceNanos = 0L

        @Implementation
        override fun play() {
            super.play()
            playingSinceNanos = System.nanoTime()
        }

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            if (playingSinceNanos == 0L) return 0
            val playedFrames = (System.nanoTime() - playingSinceNanos) * track.sampleRate / 1_000_000_000L
            return minOf(super.getPlaybackHeadPosition().toLong(), playedFrames).toInt()
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }

    private val written = AtomicLong()
    private val output = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.addAndGet(data.size.toLong()) }

    @Before
    fun setUp() = ShadowAudioTrack.addAudioDataListener(output)

    @After
    fun tearDown() {
        app.finish()
        ShadowAudioTrack.removeAudioDataListener(output)
    }

    /**
     * Waits as AppDriver does, moving Robolectric's paused clock on with real time meanwhile: ExoPlayer's playback
     * thread schedules its work on that clock, which stands still otherwise.
     */
    private fun waitInRealTime(condition: () -> Boolean) {
        var last = System.nanoTime()
        app.waitFor(30_000) {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            condition()
        }
    }

    private fun clickLoginToggle() {
        app.waitFor { app.hasText("Radyoyu Çal") }
        rule.onNodeWithText("Radyoyu Çal").performClick()
        app.host.pump()
        assertTrue(app.state.radioLoading)
    }

    @Test
    fun loginToggleLoadsThenPlaysTheStationAndASecondToggleStopsIt() {
        TestServers.radioStub()
        clickLoginToggle()
        waitInRealTime { app.state.radioPlaying && !app.state.radioLoading }
        assertTrue(written.get() > 0)

        rule.onNodeWithText("Radyoyu Durdur").performClick()
        app.waitFor { !app.state.radioPlaying && !app.state.radioLoading && app.hasText("Radyoyu Çal") }
    }

    @Test
    fun withTheStationDownLoadingEndsAndNothingPlays() {
        TestServers.stopRadioStub()
        clickLoginToggle()
        waitInRealTime { !app.state.radioLoading }
        assertFalse(app.state.radioPlaying)
        assertEquals(0, written.get())
    }

    @Test
    fun autoPlayStartsTheStationOnceConnectedAndExitReleasesIt() {
        TestServers.ngircd()
        TestServers.radioStub()
        rule.activity.getSharedPreferences("vaybeirc_app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("autoPlayRadioOnConnect", true).commit()
        app.login(TestServers.uniqueNick("radio"))
        waitInRealTime { app.state.radioPlaying }

        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Çıkış").performClick()
        app.waitFor { !app.state.radioPlaying && !app.state.radioLoading }
    }
}
