package com.seltenia.vaybeirc

/**
 * Lists the pages of the settings screen; private, so it is usable only within this file.
 */
private enum class SettingsScreenPage {
    MAIN,
    USER_INFO,
    GENERAL,
    APPEARANCE,
    NOTIFICATIONS,
    LOGS
}
