/*
 * Pairs an AnnotatedString with the inline content map passed alongside it to Compose text.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.AnnotatedString

internal data class AnimatedInlineTextResult(
    val text: AnnotatedString,
    val inlineContent: Map<String, InlineTextContent>
)
