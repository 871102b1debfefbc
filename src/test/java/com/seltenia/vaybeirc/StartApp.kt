package com.seltenia.vaybeirc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.seltenia.testsupport.AppHost
import com.seltenia.testsupport.TestServers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, ./start): not a test (Surefire's default run leaves it out). It opens MainActivity as a
 * phone would, in its host, with ngircd, the radio stand-in and dnsmasq up on loopback, waits for the login screen,
 * writes a PNG of the window and prints its path. The servers it started stop with its JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init {
        TestServers.ngircd()
        TestServers.radioStub()
        TestServers.dnsmasq()
        // /dns asks dnsmasq on this machine, not the public servers that are the setting's default
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("vaybeirc_app_settings", 0).edit()
            .putString("dnsServerList", "127.0.0.1").commit()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val host = AppHost()
        rule.waitUntil(30_000) {
            host.pump()
            rule.onAllNodesWithText("Bağlan").fetchSemanticsNodes().isNotEmpty()
        }
        lateinit var bitmap: Bitmap
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        val png = File("target/start/vaybeirc.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("VayBeIRC is open; screen: ${png.path}")
        host.stop()
    }
}
