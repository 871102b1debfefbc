/*
 * Key function giving null for every item, regardless of input.
 */
package com.seltenia.vaybeirc

object IrcColorChoiceNoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
