package com.seltenia.vaybeirc

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private var lastPersistentStatusText: String? = null
    private var appExiting: Boolean = false

    private fun startVayBeForegroundService(statusText: String = "Bağlantı hazır...") {
        // While appExiting is set, no start is sent, so an exit already under way is not followed
        // by a fresh service start.
        if (appExiting) return

        lastPersistentStatusText = statusText

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.START"
            putExtra("extra_status_text", statusText)
            putExtra("extra_nick", getCurrentIRCNickSafe())
        }
        // On Android 8 and later this starts a foreground service, which must then call
        // startForeground within the platform's time limit.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun updateVayBeForegroundService(statusText: String) {
        // Same exit guard as the start path, so no status update is sent during exit.
        if (appExiting) return

        lastPersistentStatusText = statusText

        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.UPDATE_STATUS"
            putExtra("extra_status_text", statusText)
            putExtra("extra_nick", getCurrentIRCNickSafe())
        }

        startService(intent)
    }

    private fun stopVayBeForegroundService() {
        val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
            action = "com.seltenia.vaybeirc.action.EXIT_APP"
        }
        startService(intent)
    }

    // Trims the text fields and falls back to defaults where the identity fields are blank.
    private fun sanitizeLoginForm(form: IRCLoginForm): IRCLoginForm {
        // Passwords pass through untrimmed because spaces may belong to them; operNick has no
        // fallback and may stay empty. A nick of "  " becomes "VayBeUser".
        return form.copy(
            nick = form.nick.trim().ifBlank { "VayBeUser" },
            password = form.password,
            alternativeNick = form.alternativeNick.trim().ifBlank { "VayBeUser2" },
            username = form.username.trim().ifBlank { "VayBeIRC" },
            realName = form.realName.trim().ifBlank { "VayBeIRC Android Test App" },
            operNick = form.operNick.trim(),
            operPassword = form.operPassword
        )
    }

    private fun buildDefaultLoginForm(): IRCLoginForm {
        return sanitizeLoginForm(
            IRCLoginForm(
                nick = "VayBeUser",
                password = "",
                alternativeNick = "VayBeUser2",
                username = "VayBeIRC",
                realName = "VayBeIRC Android Test App",
                operNick = "",
                operPassword = "",
                autoOperEnabled = false
            )
        )
    }

}
