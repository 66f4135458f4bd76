/*
 * Turns a tap anywhere into a choice of this one skin.
 */
package com.velsadex.jizhang

import androidx.compose.ui.geometry.Offset

internal class SkinPickAction(
    private val onSkin: (Skin) -> Unit,
    private val skin: Skin
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onSkin(skin)
}
