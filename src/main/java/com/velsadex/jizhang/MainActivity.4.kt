/*
 * Draws a hold-to-record microphone control whose look follows only the listening flag passed in.
 * MicArea reports press and release through onPressChange, and the listening value it receives
 * picks the pulse rings, the button's size and fill, and the caption.
 */
package com.velsadex.jizhang

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MicArea(listening: Boolean, p: Palette, onPressChange: (Boolean) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
            // pulse rings while listening
            if (listening) {
                // Inside this branch the target is always 1, so t acts as the factor every ring
                // radius is multiplied by.
                val t by animateFloatAsState(targetValue = if (listening) 1f else 0f, label = "pulse")
                Canvas(Modifier.size(230.dp)) {
                    val base = size.minDimension / 2
                    // With i = 0, 1, 2 the rings sit at 0.55, 0.71 and 0.87 of half the canvas
                    // side, with alpha 0.18, 0.126 and 0.072, so the outer rings are fainter.
                    repeat(3) { i ->
                        val r = base * (0.55f + 0.16f * i) * t
                        drawCircle(color = p.accent.copy(alpha = (1f - i * 0.3f) * 0.18f), radius = r, style = Stroke(width = 1.6f))
                    }
                }
            }
            // button: press and hold to record, release to save
            Box(
                Modifier.size(if (listening) 88.dp else 78.dp)
                    .shadow(if (listening) 8.dp else 16.dp, CircleShape)
                    .clip(CircleShape)
                    .background(if (listening) Brush.linearGradient(listOf(Color.White, Color.White)) else Brush.linearGradient(listOf(p.accent.copy(alpha = 0.75f), p.accent, p.deep)))
                    .pointerInput(Unit) {
                        // onPress runs on touch down, and tryAwaitRelease suspends until the
                        // finger lifts or the gesture is cancelled, so every onPressChange(true)
                        // is followed by onPressChange(false). The Unit key keeps one detector
                        // across recompositions.
                        detectTapGestures(onPress = {
                            onPressChange(true); tryAwaitRelease(); onPressChange(false)
                        })
                    },
                contentAlignment = Alignment.Center) {
                // The glyph is deep-coloured on the white listening background and white on the
                // gradient, so it contrasts with the fill either way.
                MicGlyph(if (listening) p.deep else Color.White)
            }
        }
        // The caption switches with the same listening flag as the button.
        Text(if (listening) "松手保存" else "按住说话", color = p.dim, fontSize = 13.sp)
    }
}
