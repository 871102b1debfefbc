/*
 * Holds the app's user preferences as one immutable value, with a default for every setting, so an
 * instance built with no arguments gives the full default configuration. Because it is a data
 * class, it supplies equals, hashCode and copy. A single setting is changed by copying with one
 * named argument, and two snapshots compare field by field.
 */
package com.seltenia.vaybeirc

/**
 * Every property is a val of type Boolean, Int or String, so an instance never changes after it is
 * built. Mode, period, theme, font and timestamp-format choices are plain strings, and colour
 * choices are plain integers. Nothing here checks them, so any value is accepted. Each nick or
 * channel list setting is held in one string rather than a collection.
 */
internal data class AppSettings(
    val autoPlayRadioOnConnect: Boolean = false,
    val autoRejoinOnKick: Boolean = true,
    val autoJoinOnInvite: Boolean = true,
    val partMessage: String = "VayBeIRC kullanıcısı ayrıldı.",
    val quitMessage: String = "VayBeIRC kullanıcısı çıktı.",
    val loggingEnabled: Boolean = false,
    val logFolderPath: String = "",
    val autoClearLogsEnabled: Boolean = false,
    val autoClearLogsPeriod: String = "weekly",
    val appearanceThemeMode: String = "light",
    val appearanceFontFamily: String = "sans_serif",
    val appearanceMessageFontSizeSp: Int = 13,
    val appearanceOwnMessageColorCode: Int = 1,
    val appearanceSendOwnMessageColorToIRC: Boolean = false,
    val appearanceCapitalizeSentences: Boolean = false,
    val appearanceTimestampFormat: String = "HH:mm:ss",
    val appearanceShowTimestamps: Boolean = true,
    val nickColorOwnerCode: Int = 4,
    val nickColorAdminCode: Int = 5,
    val nickColorOpCode: Int = 3,
    val nickColorHalfOpCode: Int = 10,
    val nickColorVoiceCode: Int = 7,
    val nickColorNormalCode: Int = 1,
    val ownNickColorMode: String = "prefix",
    val ownNickCustomColorCode: Int = 2,
    val autoJoinChannelList: String = "",
    val notifyNickList: String = "",
    val blockedNickList: String = "",
    val notifyForegroundMentionSoundEnabled: Boolean = true,
    val notifyForegroundMentionVibrationEnabled: Boolean = true,
    val notifyForegroundDurtSoundEnabled: Boolean = true,
    val notifyForegroundDurtVibrationEnabled: Boolean = true,
    val notifyBackgroundMentionSoundEnabled: Boolean = true,
    val notifyBackgroundMentionVibrationEnabled: Boolean = true,
    val notifyBackgroundPrivateMessageSoundEnabled: Boolean = true,
    val notifyBackgroundPrivateMessageVibrationEnabled: Boolean = true,
    val notifyBackgroundDurtSoundEnabled: Boolean = true,
    val notifyBackgroundDurtVibrationEnabled: Boolean = true,
    val mentionBlockedNickList: String = "",
    val mentionBlockedChannelList: String = "",
    val eventUserDisplayMode: String = "nick_host",
    val showJoinMessages: Boolean = true,
    val showPartMessages: Boolean = true,
    val showQuitMessages: Boolean = true,
    val showNickChangeMessages: Boolean = true,
    val showModeChangeMessages: Boolean = true,
    val showKickMessages: Boolean = true,
    val showTopicMessages: Boolean = true,
    val showUserNoticeMessages: Boolean = true,
    val showServerNoticeMessages: Boolean = true
)
