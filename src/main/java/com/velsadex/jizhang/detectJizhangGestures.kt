package com.velsadex.jizhang

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Two quick taps (within 320ms) open statistics; a press held for 650ms or
// longer opens the skin picker.
private suspend fun AwaitPointerEventScope.detectJizhangGestures(
    showPicker: MutableState<Boolean>,
    showStats: MutableState<Boolean>
) {
    var downTime = 0L
    var lastTapTime = 0L
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Final)
        val change = event.changes.firstOrNull() ?: continue
        // Only the first change is watched; a downTime of 0 means no press is in progress.
        if (change.pressed && downTime == 0L) {
            downTime = System.currentTimeMillis()
        } else if (!change.pressed && downTime != 0L) {
            val now = System.currentTimeMillis()
            val held = now - downTime
            val sincePrevious = now - lastTapTime
            // Long press takes priority, so a hold of 650ms or more never opens statistics.
            when {
                held >= 650L -> showPicker.value = true
                sincePrevious in 1L..320L -> showStats.value = true
            }
            downTime = 0L
            // Every short release becomes the previous tap for the next double-tap check; a long
            // press leaves none.
            lastTapTime = if (held >= 650L) 0L else now
        }
    }
}
