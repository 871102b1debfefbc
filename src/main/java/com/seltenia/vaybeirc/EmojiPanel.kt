/*
 * Builds the chat emoji picker from two sources: a fixed list of shortcode emoji grouped by
 * ChatEmojiCategory, and animated emoji found in the app's assets at run time. ChatEmojiPanel
 * keeps the selected tab as its only state and filters the shortcode list for that tab. It then
 * feeds either that subset or the animated list into one adaptive grid, using item-content, key,
 * span and content-type helpers. Cells pass taps back through the panel's callbacks, so inserting
 * the emoji into a message is up to the caller. Each animated cell decodes its own asset through
 * AnimatedEmojiImage and shows the emoji's code as text when decoding fails.
 */
package com.seltenia.vaybeirc

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException

// Every shortcode emoji as a panel item; the category strings are the ChatEmojiCategory names.
internal val chatEmojiPanelItems: List<ChatEmojiPanelItem> by lazy {
    // The list is built on first access. ChatEmojiCategory.valueOf throws IllegalArgumentException
    // when an entry's category string names no enum constant, and that exception escapes from the
    // access. For searchText, ":thumbs_up:" is trimmed to "thumbs_up" and becomes "thumbs up".
    EmojiShortcodeMap.emojiEntries.map { entry ->
        ChatEmojiPanelItem(
            insertText = entry.emoji,
            displayText = entry.emoji,
            shortcode = entry.shortcode,
            category = ChatEmojiCategory.valueOf(entry.category),
            searchText = entry.shortcode.trim(':').replace('_', ' ')
        )
    }
}

/**
 * Animated emoji are the files under assets/animated_emoji; each file "name.gif" has the code
 * ":name:".
 */
internal fun loadAnimatedEmojiItems(context: Context): List<AnimatedEmojiPanelItem> {
    val names = try {
        // A null result from AssetManager.list becomes an empty array, and an IOException also
        // yields no names, so the panel shows no animated emoji instead of failing.
        context.assets.list("animated_emoji").orEmpty()
    } catch (e: IOException) {
        emptyArray()
    }
    // Sorting by file name gives the grid a stable alphabetical order. splitAnimatedEmojiParts
    // takes the first matching code in list order, so it uses the same order. For example,
    // "party.gif" becomes code ":party:" with path "animated_emoji/party.gif". substringBeforeLast
    // keeps a name that has no dot whole.
    return names.sorted().map { name ->
        AnimatedEmojiPanelItem(
            code = ":" + name.substringBeforeLast('.') + ":",
            assetPath = "animated_emoji/$name"
        )
    }
}

// The asset as an image; its code as text when the asset cannot be decoded.
@Composable
internal fun AnimatedEmojiImage(item: AnimatedEmojiPanelItem) {
    val context = LocalContext.current
    // Keyed on the asset path, so the asset is opened and decoded once per path while this
    // composable stays in composition, not on every recomposition.
    val bitmap = remember(item.assetPath) {
        try {
            // use closes the stream even when decoding throws. decodeStream returns null for data
            // it cannot decode, and the safe call passes that on as a null bitmap.
            context.assets.open(item.assetPath).use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        } catch (e: IOException) {
            null
        }
    }
    // A missing asset (IOException) and undecodable data (null) both end up in the text branch.
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = item.code, modifier = Modifier.fillMaxSize())
    } else {
        Text(text = item.code, fontSize = 11.sp)
    }
}

/**
 * A tappable 42 dp cell that shows the emoji text at 24 sp in the theme's primary text colour. Its
 * size equals the grid's minimum column width.
 */
@Composable
internal fun ChatEmojiCell(
    item: ChatEmojiPanelItem,
    themeMode: String,
    onClick: () -> Unit
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(42.dp)
            .clickable(onClick = onClick)
    ) {
        Text(text = item.displayText, fontSize = 24.sp, color = getAppThemeColors(themeMode).primaryText)
    }
}

/**
 * The same 42 dp cell as ChatEmojiCell, but it draws the animated asset, and that image fills the
 * box.
 */
@Composable
internal fun AnimatedEmojiCell(
    item: AnimatedEmojiPanelItem,
    onClick: () -> Unit
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(42.dp)
            .clickable(onClick = onClick)
    ) {
        AnimatedEmojiImage(item)
    }
}

/**
 * Category tabs over a grid of emoji. ANIMATIONS lists the animated emoji of the assets.
 */
@Composable
internal fun ChatEmojiPanel(
    themeMode: String,
    animatedEmojiItems: List<AnimatedEmojiPanelItem>,
    onEmojiClick: (ChatEmojiPanelItem) -> Unit,
    onAnimatedEmojiClick: (AnimatedEmojiPanelItem) -> Unit
) {
    val themeColors = getAppThemeColors(themeMode)
    // The tab starts at FACES and is kept only in this composition, so it resets when the panel
    // leaves composition and comes back.
    var selectedCategory by remember { mutableStateOf(ChatEmojiCategory.FACES) }
    // The list is refiltered only when the tab changes, not on every recomposition. For ANIMATIONS
    // the result is not used by the grid.
    val categoryItems = remember(selectedCategory) {
        chatEmojiPanelItems.filter { it.category == selectedCategory }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(themeColors.cardBackground)
    ) {
        LazyRow(modifier = Modifier.fillMaxWidth()) {
            // Tabs follow the enum's declaration order. Tapping one sets selectedCategory, which
            // refilters categoryItems and rebuilds the grid.
            items(ChatEmojiCategory.entries) { category ->
                Text(
                    text = category.icon,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .background(if (category == selectedCategory) themeColors.inputBackground else Color.Transparent)
                        .clickable { selectedCategory = category }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }
        Text(
            text = selectedCategory.title,
            color = themeColors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        // Both helpers are rebuilt on each recomposition from the current lists and callbacks.
        // This way, the index each one receives always refers to the list whose size is passed as
        // count.
        val animatedEmojiItemContent = AnimatedEmojiItemContent(animatedEmojiItems, onAnimatedEmojiClick)
        val chatEmojiItemContent = ChatEmojiItemContent(categoryItems, themeMode, onEmojiClick)
        // Adaptive(42.dp) fits as many columns of at least 42 dp as the width allows. For example,
        // 360 dp gives 8 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(42.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            if (selectedCategory == ChatEmojiCategory.ANIMATIONS) {
                // With no animated assets, a single message spans the full row. The items call
                // below then adds nothing because its count is zero.
                if (animatedEmojiItems.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Hareketli emoji yok", color = themeColors.mutedText, modifier = Modifier.padding(8.dp))
                    }
                }
                // Keys are the emoji codes, and the lazy grid requires keys to be unique. Every
                // item spans one column.
                items(
                    count = animatedEmojiItems.size,
                    key = AnimatedEmojiKeyLookup({ it.code }, animatedEmojiItems),
                    span = AnimatedEmojiSpanLookup({ _, _ -> GridItemSpan(1) }, animatedEmojiItems),
                    contentType = AnimatedEmojiContentTypeLookup(AnimatedEmojiDefaultKey, animatedEmojiItems),
                    itemContent = { index -> animatedEmojiItemContent(this, index) }
                )
            } else {
                // Shortcodes serve as keys, so they must be unique within each category for the
                // grid to accept them.
                items(
                    count = categoryItems.size,
                    key = ChatEmojiKeyLookup({ it.shortcode }, categoryItems),
                    span = ChatEmojiSpanLookup({ _, _ -> GridItemSpan(1) }, categoryItems),
                    contentType = ChatEmojiContentTypeLookup(ChatEmojiDefaultKey, categoryItems),
                    itemContent = { index -> chatEmojiItemContent(this, index) }
                )
            }
        }
    }
}
