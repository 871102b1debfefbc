/*
 * Stores the given URL in shared state, replacing any pending URL.
 */
package com.seltenia.vaybeirc

import androidx.compose.runtime.MutableState

internal class OpenUrlSetter(
    private val pendingOpenUrl: MutableState<String>
) : (String) -> Unit {
    override fun invoke(url: String) {
        pendingOpenUrl.value = url
    }
}
