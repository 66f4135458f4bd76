/*
 * Draws a modal dialog where the user picks a colour skin and one of two card styles. The sheet
 * keeps no selection state of its own. The current skin and style come in as parameters, and taps
 * are only forwarded through onSkin and onStyle. The tick or green highlight moves only after the
 * caller updates those values and recomposes.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Style picker sheet: a dialog that lists the skins and the two card styles,
// each choice reporting back through its callback.
@Composable
private fun PickerSheet(
    skin: Skin,
    style: Int,
    onSkin: (Skin) -> Unit,
    onStyle: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Choosing an option never closes the dialog. It goes away only when onDismissRequest fires,
    // for example on a back press or a tap outside.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Color.White)
                .padding(20.dp),
        ) {
            Text("皮肤", fontSize = 12.sp, color = Color(0xFF6E7A63))
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Each skin becomes a circle filled with a gradient from its accent to its deep
                // colour, and SpaceBetween spreads the circles across the row.
                skins.forEach { s ->
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(s.accent, s.deep)))
                            .pointerInput(s.id) { detectTapGestures { onSkin(s) } },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The selection is matched by id, not by object equality, so any Skin with
                        // the same id as the current one shows the tick.
                        if (s.id == skin.id) Text("✓", fontSize = 14.sp, color = Color.White)
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("卡片样式", fontSize = 12.sp, color = Color(0xFF6E7A63))
            Spacer(Modifier.height(10.dp))
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Styles are numbered 1 and 2, and 1 gets the first label. A style value outside
                // these leaves both pills unhighlighted.
                listOf(1, 2).forEach { st ->
                    val label = if (st == 1) "样式一" else "样式二"
                    val fg = if (style == st) Color.White else Color(0xFF6E7A63)
                    // weight(1f) gives both pills equal width. Because pointerInput comes before
                    // padding in the chain, the whole padded pill responds to taps, not just the
                    // text.
                    Text(
                        label,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (style == st) Color(0xFF6CB22C) else Color(0xFFF4F8EC))
                            .pointerInput(st) { detectTapGestures { onStyle(st) } }
                            .padding(vertical = 10.dp),
                        color = fg,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
