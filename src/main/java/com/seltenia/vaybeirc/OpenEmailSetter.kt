package com.seltenia.vaybeirc

import androidx.compose.runtime.MutableState

/**
 * Only stores the address in the pending state; nothing is opened here.
 */
internal class OpenEmailSetter(
    private val pendingOpenEmailDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(email: String) {
        pendingOpenEmailDelegate.value = email
    }
}
