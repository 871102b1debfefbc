package com.seltenia.vaybeirc

// Dizin ve log satırından liste öğesi anahtarı üretir.
internal class LogLineKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The key combines position and item; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
