/*
 * Privilege levels for the nick menu, declared from USER up to FOUNDER.
 */
package com.seltenia.vaybeirc

enum class NickMenuPrivilegeLevel {
    USER,
    VOICE,
    HALFOP,
    OP,
    SOP,
    FOUNDER
}
