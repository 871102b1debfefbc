/*
 * Holds the app's fixed settings: its identity, the default IRC server and user identity, a radio
 * stream address and the status texts for notifications. Each is a const val, so its value is
 * copied into the code that reads it, and a change takes effect only after that code is
 * recompiled.
 */
package com.seltenia.vaybeirc

object VayBeIRCAppConfig {
    const val appName = "SampleIRC"
    const val appClientDescription = "SampleIRC Android"
    const val appPlatform = "Android"
    const val appVersionName = "1.0.0"

    const val ircHost = "irc.sample.example"
    /**
     * 6667 is the usual plain-text IRC port, which fits with ircUseTls being false.
     */
    const val ircPort = 6667
    const val ircUseTls = false
    const val defaultNick = "SampleUser"
    const val defaultAlternativeNick = "SampleUser2"
    const val defaultUsername = "SampleIRC"
    const val defaultRealName = "SampleIRC Android Test App"
    const val networkName = "Sample.NET"
    const val ircEncoding: String = "windows-1254"

    // Radio
    const val radioStreamUrl: String = "https://radio.stream.example:8024/"

    // Notification Texts
    const val notificationConnectedText: String = "Sunucuya bağlı"
    const val notificationConnectingText: String = "Bağlantı kuruluyor..."
    const val notificationReconnectingText: String = "Tekrar bağlanıyor..."
    const val notificationDisconnectedText: String = "Bağlantı kesildi"
    const val notificationWaitingText: String = "Bağlantı hazır..."
}
