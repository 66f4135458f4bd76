/*
 * Holds one shared composable row-content lambda that draws the label 完成 as 16sp semibold text.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivityKt {
    internal val doneLabel: @Composable ((RowScope) -> Unit) = { Text("完成", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}
