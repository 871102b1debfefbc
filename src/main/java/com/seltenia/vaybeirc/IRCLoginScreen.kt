/*
 * Shows the login screen: a top bar with the app name and an overflow menu, then a scrolling form.
 * The form has nick and password fields, an optional error message, a connect button and a radio
 * toggle. The only state kept here is whether the menu is open. Form values, error text, radio
 * state and every action come from the caller, and each edit sends a copied IRCLoginForm to
 * onFormChange. The theme chosen by themeMode is provided through LocalAppThemeColors, so every
 * composable below it that reads that local gets the same theme.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltenia.vaybeirc.ui.theme.VayBeIRCColors

/**
 * Edits only the nick and password; the other login fields live on the Settings user page. Every
 * edit goes out through onFormChange, so the form shown is always the caller's.
 */
@Composable
fun IRCLoginScreen(
    form: IRCLoginForm,
    errorText: String?,
    radioPlaying: Boolean,
    radioLoading: Boolean,
    themeMode: String,
    onFormChange: (IRCLoginForm) -> Unit,
    onConnect: () -> Unit,
    onToggleRadio: () -> Unit,
    onExit: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit
) {
    // The theme is provided before colors is read, so this screen and the helpers it calls use one
    // theme.
    CompositionLocalProvider(LocalAppThemeColors provides getAppThemeColors(themeMode)) {
        val colors = currentAppThemeColors()
        // remember keeps the menu state across recompositions, but it resets when the screen
        // leaves composition.
        var menuExpanded by remember { mutableStateOf(false) }

        Column(modifier = Modifier.fillMaxSize().background(colors.screenBackground)) {
            // The bar takes its background from VayBeIRCColors, not the theme, so it looks the
            // same in every theme mode.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(VayBeIRCColors.Background)
                    .height(56.dp)
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the title all remaining width, which pushes the menu button to
                // the end of the bar.
                Text(
                    VayBeIRCAppConfig.appName,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The Box anchors the DropdownMenu to the icon button.
                Box {
                    IconButton(onClick = { menuExpanded = true }, content = ComposableSingletonsMainActivity.lambdaMenuIcon)
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each item closes the menu before calling its callback, so the menu is
                        // already dismissed if the callback navigates away or exits.
                        DropdownMenuItem(
                            text = { Text("Ayarlar") },
                            onClick = {
                                menuExpanded = false
                                onOpenSettings()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Hakkında") },
                            onClick = {
                                menuExpanded = false
                                onOpenAbout()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Çıkış") },
                            onClick = {
                                menuExpanded = false
                                onExit()
                            }
                        )
                    }
                }
            }

            // The form scrolls, so the fields and buttons stay reachable when the keyboard or a
            // small screen leaves less height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp)
            ) {
                // A controlled field: typed text appears only after the caller passes the updated
                // form back. The test tag lets UI tests find the field.
                OutlinedTextField(
                    value = form.nick,
                    onValueChange = { onFormChange(form.copy(nick = it)) },
                    label = { Text("Nick") },
                    singleLine = true,
                    colors = appOutlinedTextFieldColors(),
                    modifier = Modifier.fillMaxWidth().testTag("login_nick")
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Same controlled pattern as the nick field. PasswordVisualTransformation masks
                // only the display, and form.password stays plain text.
                OutlinedTextField(
                    value = form.password,
                    onValueChange = { onFormChange(form.copy(password = it)) },
                    label = { Text("Şifre") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    colors = appOutlinedTextFieldColors(),
                    modifier = Modifier.fillMaxWidth().testTag("login_password")
                )
                // Both the message and its spacer appear only for a non-empty error, so no gap is
                // left otherwise.
                if (!errorText.isNullOrEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(errorText, color = Color(0xFFD92D20))
                }
                Spacer(modifier = Modifier.height(20.dp))
                // The button is never disabled and passes no data, so onConnect must read the form
                // from the caller's own state.
                Button(
                    onClick = onConnect,
                    colors = ButtonDefaults.buttonColors(containerColor = VayBeIRCColors.Background),
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMainActivity.lambdaConnectText
                )
                Spacer(modifier = Modifier.height(12.dp))
                // While the stream is loading, the button is disabled so a second tap cannot
                // start another load.
                OutlinedButton(
                    onClick = onToggleRadio,
                    enabled = !radioLoading,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Loading takes priority over playing, so the label shows loading even while
                    // radioPlaying is true.
                    Text(
                        when {
                            radioLoading -> "Radyo yükleniyor..."
                            radioPlaying -> "Radyoyu Durdur"
                            else -> "Radyoyu Çal"
                        },
                        color = colors.primaryText
                    )
                }
            }
        }
    }
}
