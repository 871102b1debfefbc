/*
 * Stores the given email address in shared state as the pending one.
 */
package com.seltenia.vaybeirc

import androidx.compose.runtime.MutableState

internal class OpenEmailSetter(
    private val pendingOpenEmail: MutableState<String>
) : (String) -> Unit {
    override fun invoke(email: String) {
        pendingOpenEmail.value = email
    }
}
