/*
 * Emoji panel categories, each with an icon glyph and a Turkish display title.
 */
package com.seltenia.vaybeirc

// ─── Emoji Category Enum ────────────────────────────────────
enum class ChatEmojiCategory(val icon: String, val title: String) {
    /**
     * ANIMATIONS is the category AnimatedEmojiPanelItem uses by default.
     */
    ANIMATIONS("✨", "Hareketli Emojiler"),
    FACES("😀", "Yüz İfadeleri ve İnsanlar"),
    ANIMALS("🐶", "Hayvanlar ve Doğa"),
    FOOD("🍔", "Yiyecek ve İçecek"),
    ACTIVITIES("⚽", "Aktivite"),
    TRAVEL("🚗", "Seyahat ve Yerler"),
    OBJECTS("💡", "Nesneler"),
    SYMBOLS("❤️", "Semboller ve Simgeler"),
    FLAGS("🚩", "Bayraklar")
}
