/*
 * Draws an expense as a rounded card, with shadow and background taken from the palette, inside a
 * Box that can stack an extra layer underneath. Only style 2 adds that tilted backing layer; any
 * other value draws the card alone.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One expense row: category badge, note, category title and amount; a long press calls onDelete.
@Composable
private fun EntryCard(expense: Expense, style: Int, palette: Palette, onDelete: () -> Unit) {
    Box {
        // The outer Box draws children in order, so this layer is composed first and sits beneath
        // the card Row; matchParentSize makes it follow the Row's size.
        if (style == 2) {
            // tilted translucent layer drawn behind the card
            Box(
                Modifier
                    .matchParentSize()
                    .padding(horizontal = 6.dp)
                    .offset(y = 6.dp)
                    .rotate(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.55f))
            )
        }
        // Shadow and background come before padding, so they cover the whole card and the 14/12 dp
        // padding insets only the content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(8.dp, RoundedCornerShape(20.dp))
                .background(palette.card, RoundedCornerShape(20.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .pointerInput(expense.id) {
                    // The pointerInput block is keyed on expense.id, so gesture detection restarts
                    // when the card is reused for a different expense.
                    detectTapGestures(onLongPress = { onDelete() })
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge tints a 30 dp circle with the category color at 16% alpha, so the emoji
            // stays readable on top of it.
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(expense.category.color.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Text(expense.category.emoji, fontSize = 14.sp)
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column all leftover width, which pushes the amount to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(expense.note, color = palette.text, fontSize = 14.sp)
                Text(expense.category.title, color = palette.faint, fontSize = 11.sp)
            }
            // The amount is the formatted result of money with a yuan sign prefixed.
            Text(
                "¥" + money(expense.amount),
                color = palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
