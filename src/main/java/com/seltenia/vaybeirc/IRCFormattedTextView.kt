/*
 * Renders one IRC chat line as styled, tappable Compose text. IRCFormattedTextView builds the
 * string in a fixed order: an optional bracketed timestamp, the nick prefix coloured by channel
 * rank, then the IRC segments with shortcodes converted to emoji. annotateLinks then marks URLs
 * and e-mail addresses, and buildAnimatedInlineText swaps animated emoji codes for inline image
 * placeholders. The result is remembered against the line and appearance inputs. The latest
 * TextLayoutResult is held in state so the tap handler can map a touch back to a link annotation.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.seltenia.irccore.IRCColor
import com.seltenia.irccore.IRCFormattedText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Animated emoji of the assets, provided by DebugChatScreen so message rows can inline them.
internal val LocalAnimatedEmojiItems = staticCompositionLocalOf { emptyList<AnimatedEmojiPanelItem>() }

private val chatUrlRegex = Regex("""(https?://|www\.)[^\s<>"]+""", RegexOption.IGNORE_CASE)
/**
 * Requires a dot in the domain and a final label of two or more letters. The character classes
 * list both cases, so no IGNORE_CASE flag is needed.
 */
private val chatEmailRegex = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

/**
 * IRC segments as one AnnotatedString. Reverse swaps the foreground and background colours;
 * codes without a colour fall back to defaultColor.
 */
internal fun ircFormattedAnnotatedString(formattedText: IRCFormattedText, defaultColor: Color): AnnotatedString {
    // Each segment is appended inside its own style scope, so one segment's bold or colour never
    // carries into the next.
    return buildAnnotatedString {
        formattedText.segments.forEach { segment ->
            val style = segment.style
            // An unset foreground falls back to defaultColor. An unset background stays
            // Unspecified, meaning no fill is drawn.
            val foreground = style.foregroundColor?.let { Color(it) } ?: defaultColor
            val background = style.backgroundColor?.let { Color(it) } ?: Color.Unspecified
            // With reverse set, a segment with a red foreground and no background is drawn as
            // white text on red. With both colours set, the two simply swap.
            withStyle(
                SpanStyle(
                    color = if (style.reverse) background.takeOrElse(Color.White) else foreground,
                    background = if (style.reverse) foreground else background,
                    fontWeight = if (style.bold) FontWeight.Bold else null,
                    fontStyle = if (style.italic) FontStyle.Italic else null,
                    textDecoration = if (style.underline) TextDecoration.Underline else null
                )
            ) {
                append(segment.text)
            }
        }
    }
}

/**
 * Used only to give reversed text a visible colour when the segment had no background.
 */
private fun Color.takeOrElse(other: Color): Color = if (this == Color.Unspecified) other else this

// Splits a message prefix such as "<@nick> " into the mode prefix and the nick.
private fun splitMessageNickPrefix(prefix: String): MessageNickPrefixInfo? {
    // Example: " <@nick> " trims to "<@nick>", giving mode prefix "@" and nick "nick". "<@>" has a
    // blank nick and returns null, as does any prefix missing either angle bracket.
    val trimmed = prefix.trim()
    if (!trimmed.startsWith("<") || !trimmed.endsWith(">")) return null
    val inner = trimmed.substring(1, trimmed.length - 1)
    // takeWhile keeps a run of several mode characters together, so "<~@nick>" yields prefix "~@".
    val modePrefix = inner.takeWhile { it in "~&@%+" }
    val nick = inner.substring(modePrefix.length)
    if (nick.isBlank()) return null
    return MessageNickPrefixInfo(modePrefix, nick)
}

/**
 * The IRC colour of a nick: its highest channel rank, or the custom colour for the user's own
 * nick when ownNickColorMode is not "prefix".
 */
internal fun nickColorCode(modePrefix: String, nick: String, currentNick: String, settings: NickColorSettings): Int {
    // The own-nick check ignores case. In "prefix" mode, the user's own nick falls through to the
    // rank colours like any other nick.
    if (nick.equals(currentNick, ignoreCase = true) && settings.ownNickColorMode != "prefix") {
        return settings.ownNickCustomColorCode
    }
    // Ranks are checked from highest down, so a prefix of "@+" resolves to opCode, not voiceCode.
    return when {
        modePrefix.contains('~') -> settings.ownerCode
        modePrefix.contains('&') -> settings.adminCode
        modePrefix.contains('@') -> settings.opCode
        modePrefix.contains('%') -> settings.halfOpCode
        modePrefix.contains('+') -> settings.voiceCode
        else -> settings.normalCode
    }
}

/**
 * The default colour is passed to IRCColor as ARGB, and the Int result is wrapped back into a
 * Compose Color.
 */
internal fun ircColor(code: Int, defaultColor: Color): Color = Color(IRCColor.resolveOrDefault(code, defaultColor.toArgb()))

// Marks URLs and e-mail addresses with the annotations IrcFormattedTextTapHandler reads.
private fun annotateLinks(text: AnnotatedString): AnnotatedString {
    // append(text) copies the text first, so match ranges found in plain are the same offsets in
    // the new string. range.last + 1 turns the regex's inclusive range into the exclusive end
    // Compose expects.
    val plain = text.text
    return buildAnnotatedString {
        append(text)
        chatUrlRegex.findAll(plain).forEach { match ->
            val url = if (match.value.startsWith("www.", ignoreCase = true)) "http://" + match.value else match.value
            addStringAnnotation("CHAT_URL", url, match.range.first, match.range.last + 1)
            addStyle(SpanStyle(textDecoration = TextDecoration.Underline), match.range.first, match.range.last + 1)
        }
        // The e-mail pass runs separately from the URL pass over the same plain text.
        chatEmailRegex.findAll(plain).forEach { match ->
            addStringAnnotation("CHAT_EMAIL", match.value, match.range.first, match.range.last + 1)
            addStyle(SpanStyle(textDecoration = TextDecoration.Underline), match.range.first, match.range.last + 1)
        }
    }
}

// Splits text on the codes of the animated emoji, so each code can be drawn inline.
internal fun splitAnimatedEmojiParts(text: String, items: List<AnimatedEmojiPanelItem>): List<AnimatedEmojiTextPart> {
    // With no animated emoji, the whole text becomes one plain part and no scan is done.
    if (items.isEmpty()) return listOf(AnimatedEmojiTextPart.PlainText(text))
    val parts = mutableListOf<AnimatedEmojiTextPart>()
    var start = 0
    var index = 0
    // At each index, the first item in list order whose code starts there wins; otherwise the scan
    // moves one character on. Example: "hi :wave: ok" with ":wave:" gives PlainText("hi "),
    // AnimatedEmoji, PlainText(" ok"). Work grows with text length times item count.
    while (index < text.length) {
        val item = items.firstOrNull { text.startsWith(it.code, index) }
        if (item == null) {
            index++
            continue
        }
        // Pending plain text is flushed before the emoji so the parts keep text order.
        if (index > start) parts.add(AnimatedEmojiTextPart.PlainText(text.substring(start, index)))
        parts.add(AnimatedEmojiTextPart.AnimatedEmoji(item))
        index += item.code.length
        start = index
    }
    // Adds the trailing text. If items exist but the text is empty, the loop never runs and the
    // result is an empty list.
    if (start < text.length) parts.add(AnimatedEmojiTextPart.PlainText(text.substring(start)))
    return parts
}

private fun buildAnimatedInlineText(text: AnnotatedString, items: List<AnimatedEmojiPanelItem>): AnimatedInlineTextResult {
    // The parts cover the plain text exactly and in order, so position advances through the
    // original annotated text in step with them.
    val parts = splitAnimatedEmojiParts(text.text, items)
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    var position = 0
    val inlineText = buildAnnotatedString {
        parts.forEach { part ->
            when (part) {
                is AnimatedEmojiTextPart.PlainText -> {
                    // subSequence carries over the styles and link annotations of that range. An
                    // emoji code's own characters are dropped for the placeholder, so any span
                    // over them is lost there.
                    append(text.subSequence(position, position + part.text.length))
                    position += part.text.length
                }
                is AnimatedEmojiTextPart.AnimatedEmoji -> {
                    // The code is both the inline-content id and the alternate text. Repeated
                    // codes share one map entry, which draws the same asset.
                    appendInlineContent(part.item.code, part.item.code)
                    // A 1.6 em square placeholder scales with the message font size and is centred
                    // on the line.
                    inlineContent[part.item.code] = InlineTextContent(
                        Placeholder(1.6.em, 1.6.em, PlaceholderVerticalAlign.Center)
                    ) {
                        AnimatedEmojiImage(part.item)
                    }
                    position += part.item.code.length
                }
            }
        }
    }
    return AnimatedInlineTextResult(inlineText, inlineContent)
}

/**
 * One chat line: optional timestamp, the prefix with the nick in its rank colour, then the IRC
 * formatted text. Taps on URLs and e-mail addresses go to onOpenUrl and onOpenEmail.
 */
@Composable
internal fun IRCFormattedTextView(
    line: VayBeIRCLine,
    themeMode: String,
    appearanceFont: FontFamily,
    appearanceMessageFontSize: TextUnit,
    appearanceTimestampFormat: String,
    appearanceShowTimestamps: Boolean,
    currentNick: String,
    nickColorSettings: NickColorSettings,
    defaultColor: Color,
    onOpenUrl: (String) -> Unit,
    onOpenEmail: (String) -> Unit
) {
    val themeColors = getAppThemeColors(themeMode)
    val animatedEmojiItems = LocalAnimatedEmojiItems.current

    // SimpleDateFormat throws IllegalArgumentException for an invalid pattern, so a bad user
    // format falls back to "HH:mm:ss".
    val timestampText = remember(line.timestampMillis, appearanceTimestampFormat) {
        try {
            SimpleDateFormat(appearanceTimestampFormat, Locale.getDefault()).format(Date(line.timestampMillis))
        } catch (e: IllegalArgumentException) {
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(line.timestampMillis))
        }
    }

    // Rebuilt only when one of these keys changes. This keeps shortcode conversion, prefix
    // parsing, the regex passes and the emoji split out of ordinary recompositions.
    val inlineText = remember(line, appearanceShowTimestamps, timestampText, currentNick, nickColorSettings, defaultColor, animatedEmojiItems) {
        // Conversion runs per segment so each keeps its own IRC style. A shortcode split across
        // two segments is not seen whole.
        val displayText = line.formattedText.copy(
            segments = line.formattedText.segments.map {
                it.copy(text = EmojiShortcodeMap.convertShortcodeToEmojiForDisplay(it.text))
            }
        )
        val body = buildAnnotatedString {
            // The timestamp needs both the global setting and the line's own flag.
            if (appearanceShowTimestamps && line.showTimestamp) {
                // The line's colour is used only when colorizing is on and a colour is present;
                // otherwise the muted theme colour applies.
                val timestampColor = if (line.colorizeTimestamp && line.timestampColor != null) {
                    Color(line.timestampColor)
                } else {
                    themeColors.mutedText
                }
                withStyle(SpanStyle(color = timestampColor)) {
                    append("[$timestampText] ")
                }
            }
            // A parsed prefix is rebuilt with brackets in the default colour and only the mode
            // characters plus nick in the rank colour, semi-bold. Any original spacing becomes a
            // single "> ". An unparsed, non-empty prefix is drawn as-is.
            val prefixInfo = splitMessageNickPrefix(line.prefix)
            if (prefixInfo != null) {
                val nickColor = ircColor(
                    nickColorCode(prefixInfo.prefix, prefixInfo.nick, currentNick, nickColorSettings),
                    defaultColor
                )
                withStyle(SpanStyle(color = defaultColor)) { append("<") }
                withStyle(SpanStyle(color = nickColor, fontWeight = FontWeight.SemiBold)) {
                    append(prefixInfo.prefix + prefixInfo.nick)
                }
                withStyle(SpanStyle(color = defaultColor)) { append("> ") }
            } else if (line.prefix.isNotEmpty()) {
                withStyle(SpanStyle(color = defaultColor)) { append(line.prefix) }
            }
            append(ircFormattedAnnotatedString(displayText, defaultColor))
        }
        // Links are annotated before emoji substitution, so their offsets come from the full text.
        // buildAnimatedInlineText then carries them across through subSequence.
        buildAnimatedInlineText(annotateLinks(body), animatedEmojiItems)
    }

    // onTextLayout writes this after each layout, and the tap handler reads it. It is null until
    // the first layout.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // One shape is shared, so the background and border get the same corner radius.
    val shape = RoundedCornerShape(line.rowBorderRadiusDp.dp)
    var rowModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 4.dp, vertical = 1.dp)
    // The outer padding comes first, so the fill and border sit 4 dp and 1 dp inside the row
    // edges. The inner padding below keeps the text off them.
    line.rowBackgroundColor?.let { rowModifier = rowModifier.background(Color(it), shape) }
    line.rowBorderColor?.let { rowModifier = rowModifier.border(1.dp, Color(it), shape) }

    // Keying pointerInput on inlineText restarts tap handling when the text changes, so a tap is
    // matched against the current string's annotations.
    Text(
        text = inlineText.text,
        inlineContent = inlineText.inlineContent,
        color = defaultColor,
        fontFamily = appearanceFont,
        fontSize = appearanceMessageFontSize,
        onTextLayout = { textLayoutResult.value = it },
        modifier = rowModifier
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .pointerInput(
                inlineText,
                IrcFormattedTextTapHandler(inlineText, textLayoutResult, onOpenUrl, onOpenEmail)
            )
    )
}
