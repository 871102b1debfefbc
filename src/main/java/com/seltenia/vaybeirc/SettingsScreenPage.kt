package com.seltenia.vaybeirc

/**
 * Lists the pages of the settings screen.
 */
internal enum class SettingsScreenPage {
    MAIN,
    USER_INFO,
    GENERAL,
    APPEARANCE,
    NOTIFICATIONS,
    LOGS
}
