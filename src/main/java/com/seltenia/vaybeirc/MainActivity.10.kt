package com.seltenia.vaybeirc

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.seltenia.irccore.IRCTextFormatter

class MainActivity : ComponentActivity() {
private val notificationChannelId = "vaybeirc_private_messages"
private var notificationCounter = 1000
private val persistentNotificationChannelId = "vaybeirc_persistent_status"
private val lastActiveTargetPreferenceKey = "last_active_target"
private val notificationOpenTargetExtra = "extra_notification_open_target"
private val notificationPermissionRequestCode = 901
private var appInBackground = false
private var nickServIdentifySent = false
private var nickServIdentifySentAtMillis = 0L
private var appExiting = false
private val statusTarget = "__STATUS__"
private val targetHistory = mutableListOf<String>()
private val appSettingsState: MutableState<AppSettings> = mutableStateOf(AppSettings())
private val debugState: MutableState<String> = mutableStateOf("")
private val connectionAliveState: MutableState<Boolean> = mutableStateOf(false)
private val activeTarget: MutableState<String> = mutableStateOf(statusTarget)
private val joinedTargets: SnapshotStateList<String> = mutableStateListOf()
private val privateTargets: SnapshotStateList<String> = mutableStateListOf()
private fun getSavedLastActiveTarget(): String {
val saved = getSharedPreferences(
"vaybeirc_runtime_prefs",
Context.MODE_PRIVATE
).getString(lastActiveTargetPreferenceKey, statusTarget)
// A missing, null or blank value falls back to the status window.
return saved?.trim().orEmpty().ifBlank { statusTarget }
}
private fun createNotificationChannel() {
// Below Android O there are no channels, so nothing is created.
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
val channel = NotificationChannel(
notificationChannelId,
"VayBeIRC Mesaj Bildirimleri",
NotificationManager.IMPORTANCE_HIGH
).apply {
description = "Özel mesaj ve seslenme bildirimleri"
enableVibration(true)
setShowBadge(true)
}
val manager =
getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
manager.createNotificationChannel(channel)
}
}
private fun createPersistentNotificationChannel() {
if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
return
}
val manager = getSystemService(NotificationManager::class.java)
val channel = NotificationChannel(
persistentNotificationChannelId,
"VayBeIRC Bağlantı Durumu",
NotificationManager.IMPORTANCE_LOW
).apply {
description = "VayBeIRC sabit bağlantı bildirimi"
setShowBadge(false)
enableVibration(false)
// A null sound keeps the status channel silent along with disabled vibration.
setSound(null, null)
}
manager.createNotificationChannel(channel)
}
private fun requestNotificationPermissionIfNeeded() {
// Runtime notification permission exists only from Android 13.
if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
return
}
val hasPermission = ActivityCompat.checkSelfPermission(
this,
Manifest.permission.POST_NOTIFICATIONS
) == PackageManager.PERMISSION_GRANTED
if (hasPermission) {
return
}
ActivityCompat.requestPermissions(
this,
arrayOf(Manifest.permission.POST_NOTIFICATIONS),
notificationPermissionRequestCode
)
}
private fun buildNotificationStyledText(rawText: String): CharSequence {
val styledText = IRCTextFormatter.parse(rawText)
val builder = SpannableStringBuilder()
styledText.segments.forEach { segment ->
val start = builder.length
builder.append(segment.text)
val end = builder.length
val foregroundColor: Int?
val backgroundColor: Int?
if (segment.style.reverse) {
// mIRC ters renk mantığı: renkler yer değiştirir.
foregroundColor = segment.style.backgroundColor ?: android.graphics.Color.WHITE
backgroundColor = segment.style.foregroundColor ?: android.graphics.Color.BLACK
} else {
foregroundColor = segment.style.foregroundColor
backgroundColor = segment.style.backgroundColor
}
foregroundColor?.let { color ->
builder.setSpan(
ForegroundColorSpan(color),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
backgroundColor?.let { color ->
builder.setSpan(
BackgroundColorSpan(color),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
// Bold plus italic uses a single BOLD_ITALIC span instead of separate bold and italic spans.
if (segment.style.bold && segment.style.italic) {
builder.setSpan(
StyleSpan(Typeface.BOLD_ITALIC),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
} else if (segment.style.bold) {
builder.setSpan(
StyleSpan(Typeface.BOLD),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
} else if (segment.style.italic) {
builder.setSpan(
StyleSpan(Typeface.ITALIC),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
if (segment.style.underline) {
builder.setSpan(
UnderlineSpan(),
start,
end,
Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
}
}
return builder
}
private fun createOpenAppPendingIntent(targetToOpen: String? = null): PendingIntent {
val cleanTarget = targetToOpen?.trim().orEmpty()
val intent = Intent(this, MainActivity::class.java).apply {
// CLEAR_TOP with SINGLE_TOP reuses a running instance instead of stacking a new activity.
flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
if (cleanTarget.isNotBlank()) {
putExtra(notificationOpenTargetExtra, cleanTarget)
}
}
// Each non-blank target gets its own request code, so notifications for different targets keep
// separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the
// same code, so two targets with equal hash codes share one intent and the later target wins. A
// blank target uses 0.
val requestCode = if (cleanTarget.isNotBlank()) cleanTarget.hashCode() else 0
return PendingIntent.getActivity(
this,
requestCode,
intent,
PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
)
}
private fun handleNotificationOpenIntent(intent: Intent?) {
// This literal must match notificationOpenTargetExtra, or taps on notifications open nothing.
val targetToOpen = intent?.getStringExtra("extra_notification_open_target")?.trim().orEmpty()
if (targetToOpen.isBlank()) {
return
}
// Target and list state is changed on the UI thread.
runOnUiThread {
when {
isStatusTarget(targetToOpen) -> {
setActiveTarget(statusTarget)
clearServiceIRCNotificationsForTarget(statusTarget)
}
isChannelTarget(targetToOpen) -> {
// An existing joined channel keeps its stored spelling, so the active target matches the list
// entry.
val channelTarget = findExistingJoinedChannel(targetToOpen) ?: targetToOpen
setActiveTarget(channelTarget)
clearServiceIRCNotificationsForTarget(channelTarget)
}
else -> {
// For private targets the window is opened before it becomes active.
val privateTarget = canonicalPrivateTarget(targetToOpen)
openPrivateTarget(privateTarget)
setActiveTarget(privateTarget)
clearServiceIRCNotificationsForTarget(privateTarget)
}
}
}
}
private fun clearServiceIRCNotificationsForTarget(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.CLEAR_TARGET_NOTIFICATIONS"
putExtra("extra_notification_target", cleanTarget)
}
ContextCompat.startForegroundService(this, intent)
}
private fun showIRCNotification(
title: String,
body: String,
openTarget: String? = null
) {
// Notifications are posted only while the app is in the background.
if (!appInBackground) {
return
}
// On Android 13+ posting without POST_NOTIFICATIONS is skipped silently.
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
val hasNotificationPermission = ActivityCompat.checkSelfPermission(
this,
Manifest.permission.POST_NOTIFICATIONS
) == PackageManager.PERMISSION_GRANTED
if (!hasNotificationPermission) {
return
}
}
val styledBody = buildNotificationStyledText(body)
val notification = NotificationCompat.Builder(this, notificationChannelId)
.setSmallIcon(R.drawable.ic_launcher_foreground)
.setContentTitle(title)
.setContentText(styledBody)
.setStyle(NotificationCompat.BigTextStyle().bigText(styledBody))
.setPriority(NotificationCompat.PRIORITY_HIGH)
.setAutoCancel(true)
.setContentIntent(createOpenAppPendingIntent(openTarget))
.build()
NotificationManagerCompat.from(this)
.notify(notificationCounter++, notification)
}
private fun vibratePhone() {
// Any vibration failure is ignored, so a missing vibrator never breaks message handling.
try {
val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
val vibratorManager =
getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
vibratorManager.defaultVibrator
} else {
@Suppress("DEPRECATION")
getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
}
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
vibrator.vibrate(
VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
)
} else {
@Suppress("DEPRECATION")
vibrator.vibrate(500)
}
} catch (_: Exception) {
}
}
private fun removeTargetWindow(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
if (isStatusTarget(cleanTarget)) return
runOnUiThread {
val currentActiveTarget = getCurrentActiveTarget()
val wasActiveTarget = ircEquals(currentActiveTarget, cleanTarget)
if (isChannelTarget(cleanTarget)) {
VayBeIRCRuntimeStore.removeJoinedTarget(cleanTarget)
} else {
VayBeIRCRuntimeStore.removePrivateTarget(cleanTarget)
}
syncLocalTargetsFromRuntimeStore()
targetHistory.removeAll { ircEquals(it, cleanTarget) }
clearSavedLastActiveTargetIfMatches(cleanTarget)
// wasActiveTarget is read before the target leaves the store and the history, and the history is
// pruned first, so the closed target cannot be picked as the next one.
val nextTarget = if (wasActiveTarget) {
findPreviousActiveTargetAfterClose(cleanTarget)
} else {
currentActiveTarget
}
if (wasActiveTarget) {
setActiveTarget(nextTarget)
}
}
}
private fun closeOrPartTarget(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
if (isStatusTarget(cleanTarget)) return
if (isChannelTarget(cleanTarget)) {
val joinedChannel = findExistingJoinedChannel(cleanTarget) ?: cleanTarget
// While connected, only PART is sent and the window stays open here. Offline there is nothing to
// send, so the window is removed directly.
if (VayBeIRCRuntimeStore.state.value.connectionAlive) {
val partMessage = getConfiguredPartMessage()
// The part message goes after ':' as the trailing parameter, so it may contain spaces.
val partCommand = if (partMessage.isNotBlank()) {
"PART $joinedChannel :$partMessage"
} else {
"PART $joinedChannel"
}
markServerMessageSent()
sendRawToVayBeIRCService(partCommand)
} else {
removeTargetWindow(joinedChannel)
}
} else {
val pmTarget = findExistingPrivateTarget(cleanTarget) ?: cleanTarget
sendPrivateTargetClosedToService(pmTarget)
}
}
private fun sendRadioToggleToService() {
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.RADIO_TOGGLE"
}
ContextCompat.startForegroundService(this, intent)
}
private fun toggleRadioPlayback() {
sendRadioToggleToService()
}
private fun markChatSessionOpened(value: Boolean) {
getSharedPreferences("vaybeirc_ui_state", Context.MODE_PRIVATE)
.edit()
.putBoolean("chat_session_opened", value)
.apply()
}
private fun wasChatSessionOpened(): Boolean {
return getSharedPreferences("vaybeirc_ui_state", Context.MODE_PRIVATE)
.getBoolean("chat_session_opened", false)
}
private fun getConfiguredPartMessage(): String {
return appSettingsState.value.partMessage.trim()
.ifBlank { "VayBeIRC kullanıcısı ayrıldı." }
}
private fun getConfiguredQuitMessage(): String {
return appSettingsState.value.quitMessage.trim()
.ifBlank { "VayBeIRC kullanıcısı çıktı." }
}
private fun disconnectVayBeIRCService(
quitMessage: String
) {
// A blank quit message falls back to a fixed text, so the service always gets a reason.
val finalQuitMessage = quitMessage.trim().ifBlank { "VayBeIRC disconnected" }
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.DISCONNECT"
putExtra("extra_disconnect_reason", finalQuitMessage)
}
ContextCompat.startForegroundService(this, intent)
}
private fun disconnectFromServer() {
connectionAliveState.value = false
updatePingText("-")
disconnectVayBeIRCService(getConfiguredQuitMessage())
updateVayBeForegroundService("Bağlantı kesildi")
}
private fun exitAppAfterConfirm() {
// appExiting is set before teardown starts.
appExiting = true
connectionAliveState.value = false
updatePingText("-")
markChatSessionOpened(false)
// Full exit: clears the local runtime state, stops the foreground service
// and removes the app task.
clearLocalRuntimeForFullExit()
// A failure to cancel notifications does not stop the exit.
try {
NotificationManagerCompat.from(this).cancelAll()
} catch (_: Exception) {
}
stopVayBeForegroundService()
finishAndRemoveTask()
}
private fun prepareReconnectWithoutClearingWindows(currentNick: String) {
// Reconnect keeps the UI/runtime target list intact.
// Resets only connection/login state; does not close the service or clear local targets.
nickServIdentifySent = false
// Resetting this lets NickServ identification be sent again on the next connection.
nickServIdentifySentAtMillis = 0L
debugState.value = "CONNECTING"
connectionAliveState.value = false
updatePingText("Ölçülüyor...")
VayBeIRCRuntimeStore.setCurrentNick(currentNick)
}
private fun saveLastActiveTarget(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
val runtime = VayBeIRCRuntimeStore.state.value
val hasBackgroundWork = runtime.joinedTargets.isNotEmpty() || runtime.privateTargets.isNotEmpty()
// The status window is only remembered while no channel or private window is open.
if (isStatusTarget(cleanTarget) && hasBackgroundWork) {
return
}
if (!isStatusTarget(cleanTarget)) {
val isKnownTarget = if (isChannelTarget(cleanTarget)) {
runtime.joinedTargets.any { ircEquals(it, cleanTarget) }
} else {
runtime.privateTargets.any { ircEquals(it, cleanTarget) }
}
// A target that the runtime store no longer lists is never saved, so a restore cannot point at a
// closed window.
if (!isKnownTarget) {
return
}
}
getSharedPreferences("vaybeirc_runtime_prefs", Context.MODE_PRIVATE)
.edit()
.putString(lastActiveTargetPreferenceKey, cleanTarget)
.apply()
}
private fun restoreLastActiveTargetAfterResume() {
val saved = getSavedLastActiveTarget()
if (saved.isBlank() || isStatusTarget(saved)) {
return
}
val runtime = VayBeIRCRuntimeStore.state.value
val currentActiveTarget = runtime.activeTarget.trim()
// A current non-status target that still exists takes priority over the saved one.
if (currentActiveTarget.isNotBlank() &&
!isStatusTarget(currentActiveTarget) &&
runtime.targets.any { ircEquals(it, currentActiveTarget) }
) {
return
}
if (runtime.targets.any { ircEquals(it, saved) }) {
runOnUiThread {
// The local lists are refilled from the store before activeTarget changes, so the new active
// target is already in them.
joinedTargets.clear()
joinedTargets.addAll(runtime.joinedTargets)
privateTargets.clear()
privateTargets.addAll(runtime.privateTargets)
activeTarget.value = saved
targetHistory.removeAll { ircEquals(it, saved) }
targetHistory.add(saved)
}
}
}
private fun clearSavedLastActiveTargetIfMatches(target: String) {
val cleanTarget = target.trim()
if (cleanTarget.isBlank()) return
// The saved value is reset to the status target rather than removed, so readers still get a value.
if (ircEquals(getSavedLastActiveTarget(), cleanTarget)) {
getSharedPreferences("vaybeirc_runtime_prefs", Context.MODE_PRIVATE)
.edit()
.putString(lastActiveTargetPreferenceKey, statusTarget)
.apply()
}
}
private fun sendTempBlockNickToVayBeIRCService(nick: String) {
val cleanNick = nick.trim()
if (cleanNick.isBlank()) return
val intent = Intent(this, VayBeIRCForegroundService::class.java).apply {
action = "com.seltenia.vaybeirc.action.TEMP_BLOCK_NICK"
putExtra("extra_irc_nick", cleanNick)
}
ContextCompat.startForegroundService(this, intent)
}
}
