package com.seltenia.irccore

/**
 * Represents a user in an IRC channel with mode-based prefix support.
 */
data class IRCChannelUser(
    val nick: String,
    val hostmask: String? = null,
    val modes: Set<Char> = emptySet(),
    val ownerPrefix: String? = null
) {
    /**
     * Returns the highest-privilege prefix.
     */
    val prefix: String?
        get() = when {
            // The first matching branch wins, so the order q, a, o, h, v sets precedence.
            // ownerPrefix replaces "~" only for q.
            modes.contains('q') -> ownerPrefix ?: "~"
            modes.contains('a') -> "&"
            modes.contains('o') -> "@"
            modes.contains('h') -> "%"
            modes.contains('v') -> "+"
            else -> null
        }
    
    /**
     * Returns all applicable prefixes from highest to lowest privilege.
     */
    val allPrefixes: String
        get() {
            val result = StringBuilder()
            // Prefixes are appended in this fixed order whatever the set's order, e.g. modes
            // {'v','o'} gives "@+".
            if (modes.contains('q')) result.append(ownerPrefix ?: "~")
            if (modes.contains('a')) result.append("&")
            if (modes.contains('o')) result.append("@")
            if (modes.contains('h')) result.append("%")
            if (modes.contains('v')) result.append("+")
            return result.toString()
        }
    
    /**
     * Returns the display name with the highest-privilege prefix.
     */
    val displayName: String
        get() = (prefix ?: "") + nick
    
    /**
     * Returns the full display name with all prefixes.
     */
    val fullDisplayName: String
        get() = allPrefixes + nick
    
    /**
     * Returns the full display name with hostmask if available.
     */
    val fullDisplayNameWithHost: String
        get() = if (!hostmask.isNullOrBlank()) {
            "$fullDisplayName!$hostmask"
        } else {
            // A null or blank hostmask leaves off the "!" separator as well.
            fullDisplayName
        }
    
    /**
     * Check if user is channel owner (+q).
     */
    val isOwner: Boolean
        get() = modes.contains('q')
    
    /**
     * Check if user is channel admin/protected (+a).
     */
    val isAdmin: Boolean
        get() = modes.contains('a')
    
    /**
     * Check if user is channel operator (+o).
     */
    val isOperator: Boolean
        get() = modes.contains('o')
    
    /**
     * Check if user is channel half-operator (+h).
     */
    val isHalfOperator: Boolean
        get() = modes.contains('h')
    
    /**
     * Check if user has voice (+v).
     */
    val isVoiced: Boolean
        get() = modes.contains('v')
}
