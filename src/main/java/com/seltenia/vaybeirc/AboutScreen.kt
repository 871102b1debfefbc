/*
 * Draws the About screen and a top bar shared with the Settings screen. The screen first provides
 * the palette for the theme mode and then lays out the bar, the app name, the version line and the
 * client description. The back gesture and the bar's chevron both lead to the same onBack
 * callback.
 */
package com.seltenia.vaybeirc

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltenia.vaybeirc.ui.theme.VayBeIRCColors

/**
 * Shows the app's name and version from VayBeIRCAppConfig.
 */
@Composable
fun AboutScreen(themeMode: String, onBack: () -> Unit) {
    // While this screen is in the composition, the system back gesture calls onBack, just as the
    // chevron in the bar does.
    BackHandler(onBack = onBack)
    // The palette is provided before it is read, so currentAppThemeColors on the next line returns
    // the colours of this theme mode instead of the light default; "dark" gives the dark
    // background.
    CompositionLocalProvider(LocalAppThemeColors provides getAppThemeColors(themeMode)) {
        val colors = currentAppThemeColors()
        Column(modifier = Modifier.fillMaxSize().background(colors.screenBackground)) {
            ScreenTopBar("Hakkında", onBack)
            Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
                Text(
                    VayBeIRCAppConfig.appName,
                    color = colors.primaryText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text("Sürüm " + VayBeIRCAppConfig.appVersionName, color = colors.secondaryText)
                Text(VayBeIRCAppConfig.appClientDescription, color = colors.secondaryText)
            }
        }
    }
}

/**
 * The dark bar of the About and Settings screens; the chevron calls onBack.
 */
@Composable
internal fun ScreenTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(VayBeIRCColors.Background)
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The chevron's content comes from a shared lambda object, and tapping the chevron does
        // nothing except call onBack.
        IconButton(onClick = onBack, content = ComposableSingletonsMainActivity.lambdaChevronText)
        Spacer(modifier = Modifier.width(4.dp))
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
