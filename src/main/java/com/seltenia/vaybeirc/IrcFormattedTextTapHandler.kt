/*
 * Turns taps on laid-out IRC text into link callbacks: detectTapGestures reports a position, and
 * handleTap maps it to a character offset through the stored TextLayoutResult, then looks up
 * annotations at that offset. The layout must already be stored in textLayoutResult before any tap
 * can resolve.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult

// IRC metninde dokunulan URL ve e-posta işaretlerini ilgili geri çağrılara iletir.
internal class IrcFormattedTextTapHandler(
    private val animatedInlineTextResult: AnimatedInlineTextResult,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val onUrlClick: (String) -> Unit,
    private val onEmailClick: (String) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { pos ->
                handleTap(pos)
            }
        )
    }

    private fun handleTap(pos: Offset) {
        // Taps that arrive before the text has been laid out are ignored.
        val layout = textLayoutResult.value ?: return
        val offset = layout.getOffsetForPosition(pos)
        // URL annotations are checked first; if one covers the offset, email annotations are not
        // consulted.
        animatedInlineTextResult.text.getStringAnnotations("CHAT_URL", offset, offset).firstOrNull()?.let {
            onUrlClick(it.item)
            return
        }
        animatedInlineTextResult.text.getStringAnnotations("CHAT_EMAIL", offset, offset).firstOrNull()?.let {
            onEmailClick(it.item)
            return
        }
    }
}
