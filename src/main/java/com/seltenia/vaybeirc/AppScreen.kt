/*
 * Lists the three screens the app can show: main, about and settings.
 */
package com.seltenia.vaybeirc

enum class AppScreen {
    MAIN, ABOUT, SETTINGS
}
