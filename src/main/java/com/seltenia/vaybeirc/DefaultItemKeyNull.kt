/*
 * Returns null for every item, so no item gets a key.
 */
package com.seltenia.vaybeirc

object DefaultItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
