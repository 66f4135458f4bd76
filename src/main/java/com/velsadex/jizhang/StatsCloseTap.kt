/*
 * Wraps a close callback as a tap handler that ignores tap position.
 */
package com.velsadex.jizhang

import androidx.compose.ui.geometry.Offset

internal class StatsCloseTap(
    private val onClose: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onClose()
}
