/*
 * Wraps a delete callback as a tap handler that ignores tap position.
 */
package com.velsadex.jizhang

import androidx.compose.ui.geometry.Offset

internal class EntryCardTap(
    private val onDelete: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onDelete()
}
