/*
 * The inline nick menu's sub-menu state: either none shown or the extra sub-menu.
 */
package com.seltenia.vaybeirc

enum class NickInlineSubMenuType {
    NONE,
    EXTRA
}
