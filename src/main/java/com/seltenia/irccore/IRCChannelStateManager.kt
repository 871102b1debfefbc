/*
 * Keeps one observable state per channel name, created on first access and held in a concurrent
 * map, and rewrites that state in response to IRC events such as joins, parts, topic changes,
 * NAMES replies, nick changes and mode changes. Most mutations go through update, which reads the
 * flow's current value, builds a new copy with a lambda and assigns it back, so collectors of
 * observe() receive each change as a new state. Users are matched by nick ignoring case, and most
 * paths re-sort the list by privilege rank, then lowercase nick. NAMES batches can be added
 * unsorted and sorted once by markNamesLoaded.
 */
package com.seltenia.irccore

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Gelen IRC olaylarından kanal/kullanıcı state'ini günceller.
 */
class IRCChannelStateManager {

    /**
     * Keys are used exactly as passed, so "#Chan" and "#chan" become separate entries, while nicks
     * inside a channel are compared ignoring case.
     */
    private val channels = ConcurrentHashMap<String, MutableStateFlow<IRCChannelState>>()

    // MARK: - Observation

    fun observe(channel: String): StateFlow<IRCChannelState> = getOrCreate(channel)

    /**
     * Reading a channel that was never seen creates an empty entry for it, which then also appears
     * in getKnownChannelNames.
     */
    fun get(channel: String): IRCChannelState = getOrCreate(channel).value

    fun getKnownChannelNames(): List<String> = channels.keys().toList()

    // MARK: - Channel mutations

    fun markJoined(channel: String) = update(channel) { it.copy(joined = true) }

    /**
     * Only joined flips; users and topic stay, but the channel drops out of getChannelsForNick and
     * getUserPrefixesByChannel.
     */
    fun markParted(channel: String) = update(channel) { it.copy(joined = false) }

    fun setTopic(channel: String, topic: String?) = update(channel) { it.copy(topic = topic) }

    fun addNames(channel: String, names: List<String>, sortAfterAdd: Boolean = true) {
        update(channel) { current ->
            val existingByKey = current.users.associateBy { it.nick.lowercase() }.toMutableMap()
            // Tokens that parse to null are dropped without notice, for example blank ones,
            // prefix-only ones, or ones like "!host".
            val parsed = names.mapNotNull { parseUserToken(it) }

            parsed.forEach { incoming ->
                val key = incoming.nick.lowercase()
                val existing = existingByKey[key]
                // Existing hostmask and owner prefix win and modes are unioned, with the existing
                // nick casing kept; for example, stored "bob" {v} plus the token "@Bob!u@h" gives
                // "bob" {v,o}, and its hostmask becomes "u@h" only if it had none.
                val merged = if (existing == null) incoming
                else existing.copy(
                    hostmask = existing.hostmask ?: incoming.hostmask,
                    modes = existing.modes + incoming.modes,
                    ownerPrefix = existing.ownerPrefix ?: incoming.ownerPrefix
                )
                existingByKey[key] = merged
            }

            val users = existingByKey.values.toList()
            // Passing false lets each line of a multi-line NAMES reply skip sorting, and
            // markNamesLoaded then sorts once at the end.
            current.copy(users = if (sortAfterAdd) sortUsers(users) else users)
        }
    }

    fun markNamesLoaded(channel: String) {
        update(channel) { current ->
            current.copy(users = sortUsers(current.users), namesLoaded = true)
        }
    }

    /**
     * Unlike addNames, the nick is not run through parseUserToken, so it is stored exactly as
     * given.
     */
    fun addUser(channel: String, nick: String, hostmask: String? = null, modes: Set<Char> = emptySet(), ownerPrefix: String? = null) =
        update(channel) { current ->
            val hasUser = current.users.any { it.nick.equals(nick, ignoreCase = true) }
            val updated = if (hasUser) {
                current.users.map { user ->
                    if (user.nick.equals(nick, ignoreCase = true)) {
                        user.copy(
                            hostmask = user.hostmask ?: hostmask,
                            modes = user.modes + modes,
                            ownerPrefix = user.ownerPrefix ?: ownerPrefix
                        )
                    } else {
                        user
                    }
                }
            } else {
                current.users + IRCChannelUser(nick, hostmask, modes, ownerPrefix)
            }
            current.copy(users = sortUsers(updated))
        }

    /**
     * A nick that is not present leaves the list as it was, but a new value is still written and
     * the channel entry is created if missing.
     */
    fun removeUser(channel: String, nick: String) = update(channel) { current ->
        current.copy(users = current.users.filter { !it.nick.equals(nick, ignoreCase = true) })
    }

    /**
     * Runs over every known channel, including parted ones, and writes a re-sorted value to each
     * even where the nick is absent.
     */
    fun renameUser(oldNick: String, newNick: String) {
        channels.values.forEach { flow ->
            val current = flow.value
            val renamed = current.users.map { user ->
                if (user.nick.equals(oldNick, ignoreCase = true)) user.copy(nick = newNick) else user
            }
            flow.value = current.copy(users = sortUsers(renamed))
        }
    }

    fun updateUserMode(channel: String, nick: String, mode: Char, add: Boolean) {
        // Modes other than q, a, o, h and v are ignored here, so they never create a user entry.
        if (!isUserPrefixMode(mode)) return

        update(channel) { current ->
            val exists = current.users.any { it.nick.equals(nick, ignoreCase = true) }
            val updated = if (exists) {
                current.users.map { user ->
                    if (user.nick.equals(nick, ignoreCase = true)) {
                        val nextModes = if (add) user.modes + mode else user.modes - mode
                        val ownerPrefix = resolveOwnerPrefixAfterModeChange(
                            currentOwnerPrefix = user.ownerPrefix,
                            mode = mode,
                            add = add
                        )

                        user.copy(modes = nextModes, ownerPrefix = ownerPrefix)
                    } else {
                        user
                    }
                }
            } else {
                // An unknown nick gets a new entry even on removal, in which case it has no modes.
                val modes = if (add) setOf(mode) else emptySet()
                // Only a newly created +q user gets "~" directly; known users go through
                // resolveOwnerPrefixAfterModeChange.
                val ownerPrefix = if (mode == 'q' && add) "~" else null
                current.users + IRCChannelUser(nick = nick, modes = modes, ownerPrefix = ownerPrefix)
            }

            current.copy(users = sortUsers(updated))
        }
    }

    fun getUser(channel: String, nick: String): IRCChannelUser? {
        return get(channel).users.firstOrNull { it.nick.equals(nick, ignoreCase = true) }
    }

    fun getUserPrefixesByChannel(nick: String): Map<String, String> {
        val joinedChannelsWithUser = channels.values
            .map { it.value }
            .filter { state -> state.joined && state.users.any { it.nick.equals(nick, ignoreCase = true) } }

        return joinedChannelsWithUser.associate { state ->
            val prefix = state.users.first { it.nick.equals(nick, ignoreCase = true) }.prefix
            state.name to prefix.orEmpty()
        }
    }

    fun getChannelsForNick(nick: String): List<String> {
        return channels.values
            .map { it.value }
            .filter { state -> state.joined && state.users.any { it.nick.equals(nick, ignoreCase = true) } }
            .map { it.name }
    }

    // MARK: - Reset

    fun clear(channel: String) {
        // Replaces the value inside the existing flow instead of removing the map entry, so
        // current collectors keep receiving updates.
        getOrCreate(channel).value = IRCChannelState(channel)
    }

    fun clearAll() {
        channels.values.forEach { flow ->
            val channel = flow.value.name
            // Each state is rebuilt from its own name, so all entries remain and reset to an
            // unjoined state with no users.
            flow.value = IRCChannelState(channel)
        }
    }

    // MARK: - Private

    private fun update(channel: String, updater: (IRCChannelState) -> IRCChannelState) {
        val flow = getOrCreate(channel)
        // The lambda receives the value read just before, and its result becomes the flow's new
        // value.
        flow.value = updater(flow.value)
    }

    private fun getOrCreate(channel: String): MutableStateFlow<IRCChannelState> {
        return channels.getOrPut(channel) { MutableStateFlow(IRCChannelState(channel)) }
    }

    /**
     * 353 / JOIN başlangıç token'ını parse eder (ör. "@@nick", "+nick", "nick!user@host").
     *
     * - Baştaki prefix'leri çıkarır
     * - Desteklenen prefix'leri mod karakterine çevirir:
     *   - `~` / `.` -> 'q'
     *   - `&`       -> 'a'
     *   - `@`       -> 'o'
     *   - `%`       -> 'h'
     *   - `+`       -> 'v'
     */
    private fun parseUserToken(token: String): IRCChannelUser? {
        val trimmed = token.trim()
        if (trimmed.isBlank()) return null

        val modes = mutableSetOf<Char>()
        var ownerPrefix: String? = null
        var index = 0

        // Leading prefix'leri tüket (ör. ~&@%+)
        while (index < trimmed.length) {
            // Example: "~@nick!u@h" consumes '~' and '@' into {q,o}, sets ownerPrefix "~", and
            // leaves "nick!u@h" as the remainder.
            val current = trimmed[index]
            val mode = prefixToMode(current) ?: break
            modes += mode

            if (mode == 'q' && ownerPrefix == null) {
                // Only the first owner-type character decides the stored prefix, so ".~nick" keeps
                // ".".
                ownerPrefix = if (current == '.') "." else "~"
            }

            index += 1
        }

        val remainder = trimmed.substring(index)
        // A token made only of prefix characters, such as "@+", yields null.
        if (remainder.isBlank()) return null

        val splitBang = remainder.indexOf('!')
        val nick = if (splitBang >= 0) remainder.substring(0, splitBang) else remainder
        // Text after '!' becomes the hostmask; "nick!" gives a null hostmask rather than an empty
        // one.
        val hostmask = if (splitBang >= 0) remainder.substring(splitBang + 1).takeIf { it.isNotBlank() } else null
        if (nick.isBlank()) return null

        return IRCChannelUser(
            nick = nick,
            hostmask = hostmask,
            modes = modes,
            ownerPrefix = ownerPrefix
        )
    }

    private fun prefixToMode(prefix: Char): Char? = when (prefix) {
        '@' -> 'o'
        '~', '.' -> 'q'
        '%' -> 'h'
        '+' -> 'v'
        '&' -> 'a'
        else -> null
    }

    /**
     * Owner yetkisi verildiğinde (+q) `~` prefix'i otomatik set edilir.
     * Owner yetkisi alındığında (-q) owner prefix'i temizlenir.
     */
    private fun resolveOwnerPrefixAfterModeChange(
        currentOwnerPrefix: String?,
        mode: Char,
        add: Boolean
    ): String? {
        // Changes to other modes keep the owner prefix as it is.
        if (mode != 'q') return currentOwnerPrefix
        // Removing q clears any owner prefix, including a custom "."; adding q keeps an existing
        // prefix, else it sets "~".
        if (!add) return null

        // Owner eklendiğinde, varsa mevcut özel prefix saklanır; aksi halde varsayılan '~'
        return currentOwnerPrefix ?: "~"
    }

    /**
     * Lower rank sorts first, and ties are ordered by lowercase nick, so "Alice" and "alice" with
     * the same rank compare equal and keep their input order.
     */
    private fun sortUsers(users: List<IRCChannelUser>): List<IRCChannelUser> {
        // Güçlü modları öne al, sonra kullanıcı adı alfabetik
        return users.sortedWith(compareBy<IRCChannelUser> { userModeRank(it) }.thenBy { it.nick.lowercase() })
    }

    private fun userModeRank(user: IRCChannelUser): Int = when {
        // The flags are checked in this order, so a user matching several of them takes the rank
        // of the first one that matches.
        user.isOwner -> 0
        user.isAdmin -> 1
        user.isOperator -> 2
        user.isHalfOperator -> 3
        user.isVoiced -> 4
        else -> 5
    }

    private fun isUserPrefixMode(mode: Char): Boolean {
        // Matches the mode letters that prefixToMode can produce, so updateUserMode only acts on
        // modes that can also appear as NAMES prefixes.
        return mode == 'q' || mode == 'a' || mode == 'o' || mode == 'h' || mode == 'v'
    }
}
