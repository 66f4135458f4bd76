/*
 * Reusable Compose pieces for an expense screen: a microphone icon drawn on a canvas, a dialog
 * summarising a batch of expenses, a bar chart of daily values and a dialog showing a score with
 * explanatory text. All of them take colours from a shared Palette rather than a theme. The
 * dialogs never close themselves; they only report taps through callbacks, so the caller decides
 * when to stop composing them.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Microphone icon: rounded capsule, a U-shaped holder arc and a short stand line.
@Composable
private fun MicGlyph(tint: Color) {
    Canvas(Modifier.size(30.dp)) {
        // Every coordinate is a fraction of the canvas, so the glyph scales with its size; at 30dp
        // the stroke width sw is 2.7dp.
        val w = size.width; val h = size.height; val sw = w * 0.09f
        drawRoundRect(tint,
            topLeft = Offset(w * 0.35f, h * 0.08f), size = Size(w * 0.3f, h * 0.46f),
            cornerRadius = CornerRadius(w * 0.15f, w * 0.15f))
        // In Compose, a 180° sweep starting at 0° runs clockwise from the right edge, so it draws
        // the lower half of the oval and gives the U shape; its bottom sits at 0.9h.
        drawArc(tint, 0f, 180f, false,
            topLeft = Offset(w * 0.2f, h * 0.32f), size = Size(w * 0.6f, h * 0.58f),
            style = Stroke(sw, cap = StrokeCap.Round))
        // The stand starts at 0.86h, just above the arc's bottom at 0.9h, so the two strokes
        // overlap and join.
        drawLine(tint, Offset(w / 2, h * 0.86f), Offset(w / 2, h * 0.96f), sw, StrokeCap.Round)
    }
}

@Composable
private fun SummarySheet(list: List<Expense>, p: Palette, onDone: () -> Unit, onDismiss: () -> Unit) {
    // An empty list gives a total of zero and no rows.
    val total = list.sumOf { it.amount }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(p.card).padding(20.dp)
        ) {
            Text("记好了", color = p.dim, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text("¥" + money(total), color = p.text, fontWeight = FontWeight.Black, fontSize = 40.sp)
            Text("${list.size} 笔 · 已分好类", color = p.faint, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            list.forEach { e ->
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(e.category.emoji, fontSize = 13.sp); Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the note all the leftover width, so the amounts line up at
                    // the right edge.
                    Text(e.note, color = p.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text("¥" + money(e.amount), color = p.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            // Only this button calls onDone; a back press or a tap outside the dialog calls
            // onDismiss instead.
            Button(
                onDone, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = p.accent),
            ) { Text("完成", fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
private fun MonthChart(daily: List<Double>, p: Palette) {
    // If the list is empty or has no positive value, max falls back to 1.0, which avoids dividing
    // by zero.
    val max = (daily.maxOrNull() ?: 0.0).let { if (it <= 0.0) 1.0 else it.toDouble() }
    Row(
        Modifier.fillMaxWidth().height(110.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each value gets an equal-width bar whose height is 5% plus 95% of its share of the max.
        // With max 200, a value of 200 fills all 110dp, 100 gives 0.525, and 0 leaves a 5% stub in
        // the line colour.
        daily.forEach { v ->
            Box(
                Modifier.weight(1f)
                    .fillMaxHeight((0.05f + 0.95f * (v / max).toFloat()))
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (v > 0) p.accent else p.line)
            )
        }
    }
}

@Composable
private fun HealthSheet(health: Pair<Int, String>, p: Palette, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(p.card).padding(22.dp)) {
            Text("财务体检", color = p.dim, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // health.first is shown as the big number and health.second as the body text below
                // it.
                Text("${health.first}", color = p.text, fontWeight = FontWeight.Black, fontSize = 48.sp)
                Text(" / 100", color = p.dim, fontSize = 16.sp, modifier = Modifier.padding(bottom = 10.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text(health.second, color = p.text, fontSize = 14.5.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(18.dp))
            // This button calls the same onDismiss as a back press or an outside tap.
            Button(onDismiss, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = p.accent)) { Text("知道了", fontWeight = FontWeight.SemiBold) }
        }
    }
}
