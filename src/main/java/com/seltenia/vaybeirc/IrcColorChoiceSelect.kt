/*
 * Binds one color code to onSelect as a no-argument callback.
 */
package com.seltenia.vaybeirc

private class IrcColorChoiceSelect(
    private val onSelect: (Int) -> Unit,
    private val code: Int
) : () -> Unit {
    override fun invoke(): Unit = onSelect(code)
}
