package com.seltenia.vaybeirc

// Sınıf: NickEntryContentTypeFunction | amaç: Her nick öğesi için içerik türü olarak null döndürmek.
internal class NickEntryContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The item is read but discarded, so the content type is always null.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
