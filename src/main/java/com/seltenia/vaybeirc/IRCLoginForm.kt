/*
 * Holds the login form fields, including the oper credentials and the auto-oper flag; each field
 * defaults to empty or false.
 */
package com.seltenia.vaybeirc

data class IRCLoginForm(
    val nick: String = "",
    val password: String = "",
    val alternativeNick: String = "",
    val username: String = "",
    val realName: String = "",
    val operNick: String = "",
    val operPassword: String = "",
    val autoOperEnabled: Boolean = false
)
