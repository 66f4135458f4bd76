package com.velsadex.jizhang

import androidx.compose.foundation.gestures.PressGestureScope

// Reports true while the press is held and false once it is released or cancelled.
private suspend fun PressGestureScope.trackPress(
    onPressChange: (Boolean) -> Unit
) {
    onPressChange(true)
    // This returns after a release or a cancel alike, so false is always reported.
    tryAwaitRelease()
    onPressChange(false)
}
