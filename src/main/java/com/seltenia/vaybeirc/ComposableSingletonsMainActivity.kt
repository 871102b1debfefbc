/*
 * Holds ready-made Compose content lambdas: icons and short text labels for slots such as button
 * content. Because they live in a Kotlin object, each lambda is built once and every caller gets
 * that same instance. None of them take parameters. Only the theme-based ones read state, through
 * currentAppThemeColors(), when they are composed.
 */
package com.seltenia.vaybeirc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivity {
    /**
     * The five empty lambdas, A through E, are separate instances that draw nothing.
     */
    internal val lambdaEmptyA: @Composable () -> Unit = {}

    internal val lambdaEmptyB: @Composable () -> Unit = {}

    /**
     * The negative y offset moves the glyph up 2dp. Modifier.offset shifts only where it is drawn,
     * not the space it takes in layout.
     */
    internal val lambdaChevronText: @Composable () -> Unit = {
        Text(
            "‹",
            fontSize = 34.sp,
            fontWeight = FontWeight.Light,
            color = Color.White,
            modifier = Modifier.offset(y = (-2).dp)
        )
    }

    internal val lambdaEmptyC: @Composable () -> Unit = {}

    /**
     * currentAppThemeColors() is read each time this composes, so the title color follows the
     * active theme.
     */
    internal val lambdaNickDisplayTitle: @Composable () -> Unit = {
        Text(
            "Nick Gösterimi",
            color = currentAppThemeColors().primaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val lambdaEmptyD: @Composable () -> Unit = {}

    internal val lambdaEmptyE: @Composable () -> Unit = {}

    internal val lambdaMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_fa_ellipsis_vertical),
            contentDescription = "Menü",
            tint = Color.White,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * width(17.dp) plus height(17.dp) has the same effect as size(17.dp), 1dp smaller than
     * lambdaMenuIcon.
     */
    internal val lambdaMenuIconSmall: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_fa_ellipsis_vertical),
            contentDescription = "Menü",
            tint = Color.White,
            modifier = Modifier
                .width(17.dp)
                .height(17.dp)
        )
    }

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons.
     */
    internal val lambdaRemoveText: @Composable RowScope.() -> Unit = {
        Text(
            "Kaldır",
            color = Color(0xFFD92D20),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val lambdaConnectText: @Composable RowScope.() -> Unit = {
        Text(
            "Bağlan",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * This uses the same color as the other destructive labels but keeps the default font weight.
     */
    internal val lambdaApplyText: @Composable RowScope.() -> Unit = {
        Text(
            "Uygula",
            color = Color(0xFFD92D20)
        )
    }

    /**
     * With no color given, Text takes its color from the surrounding content color.
     */
    internal val lambdaCancelText: @Composable RowScope.() -> Unit = {
        Text("İptal")
    }

    internal val lambdaCancelSecondaryText: @Composable RowScope.() -> Unit = {
        Text("İptal", color = currentAppThemeColors().secondaryText)
    }

    internal val lambdaResetConfirmText: @Composable RowScope.() -> Unit = {
        Text("Evet, Sıfırla", color = Color(0xFFD92D20), fontWeight = FontWeight.SemiBold)
    }

    internal val lambdaClearText: @Composable RowScope.() -> Unit = {
        Text("Temizle", color = Color(0xFFD92D20), fontWeight = FontWeight.SemiBold)
    }

    internal val lambdaDeleteText: @Composable RowScope.() -> Unit = {
        Text("Sil", color = Color(0xFFD92D20), fontWeight = FontWeight.SemiBold)
    }

    /**
     * This is the same destructive style as lambdaDeleteText at a 13sp size.
     */
    internal val lambdaDeleteLogText: @Composable RowScope.() -> Unit = {
        Text("Logu Sil", color = Color(0xFFD92D20), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
