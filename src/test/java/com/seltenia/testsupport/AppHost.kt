package com.seltenia.testsupport

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.seltenia.vaybeirc.VayBeIRCForegroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The system's part under Robolectric: Robolectric only records the services an app starts, so [pump] hands every
 * recorded start to one live VayBeIRCForegroundService (created on the first one), as Android would, and destroys it
 * once it stops itself.
 */
class AppHost {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var controller: ServiceController<VayBeIRCForegroundService>? = null
    private var startId = 0

    val service: VayBeIRCForegroundService? get() = controller?.get()

    /** The intents handed on so far, oldest first. */
    val handled = mutableListOf<Intent>()

    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val running = controller ?: Robolectric.buildService(VayBeIRCForegroundService::class.java, intent)
                .create().also { controller = it }
            handled += intent
            running.get().onStartCommand(intent, 0, ++startId)
            if (shadowOf(running.get()).isStoppedBySelf) stop()
        }
    }

    fun stop() {
        controller?.destroy()
        controller = null
    }
}
