/*
 * A nick with its display prefix and its mode characters, both empty unless given.
 */
package com.seltenia.vaybeirc

data class VayBeIRCNickItem(
    val nick: String,
    val prefix: String = "",
    val modes: Set<Char> = emptySet()
)
