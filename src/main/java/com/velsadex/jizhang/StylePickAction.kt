/*
 * Turns a tap anywhere into a choice of this style number, passed unchanged.
 */
package com.velsadex.jizhang

import androidx.compose.ui.geometry.Offset

internal class StylePickAction(
    private val onStyle: (Int) -> Unit,
    private val style: Int
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onStyle(style)
}
