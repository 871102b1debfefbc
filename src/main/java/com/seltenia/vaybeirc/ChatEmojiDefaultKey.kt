package com.seltenia.vaybeirc

// Default content type of a grid item: none.
internal object ChatEmojiDefaultKey : (ChatEmojiPanelItem) -> Any? {

    /**
     * Every item maps to null, so none gets a distinct type.
     */
    override fun invoke(item: ChatEmojiPanelItem): Any? = null

}
