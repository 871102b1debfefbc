package com.seltenia.vaybeirc

// Her nick öğesi için içerik türü olarak null döndürür.
internal class NickEntryContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The item is read but discarded, so the content type is always null.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
