/*
 * Reloads the login form from saved user info only while the main screen is current and the login
 * screen state is true.
 */
package com.seltenia.vaybeirc

import androidx.compose.runtime.MutableState

internal suspend fun reloadLoginFormWhenMainScreen(
    activity: MainActivity,
    appScreen: MutableState<AppScreen>
) {
    if (
        appScreen.value == AppScreen.MAIN &&
        activity.showLoginScreenState.value
    ) {
        activity.reloadLoginFormFromSavedUserInfo()
    }
}
