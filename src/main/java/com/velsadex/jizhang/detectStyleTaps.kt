/*
 * Suspends while listening for taps, reporting each as a pick of the given style number.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectStyleTaps(
    onStyle: (Int) -> Unit,
    style: Int
) {
    detectTapGestures(onTap = StylePickAction(onStyle, style))
}
