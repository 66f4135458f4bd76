/*
 * Suspends while listening for taps, reporting each as a pick of the given skin.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectSkinTaps(
    onSkin: (Skin) -> Unit,
    skin: Skin
) {
    detectTapGestures(onTap = SkinPickAction(onSkin, skin))
}
