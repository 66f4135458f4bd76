/*
 * Renders a full-screen statistics dialog over a list of expenses. The selected period index is
 * the only local state: tapping a tab changes it, which refilters the list through filterFor, and
 * the filtered result then drives the count, total, donut, category legend and the scrolling list
 * of rows. Colours all come from the passed palette.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Calendar

// Full-screen statistics dialog: period tabs, totals, donut chart and category list.
@Composable
private fun StatsScreen(
    list: List<Expense>,
    palette: Palette,
    style: Int,
    skin: Skin,
    onClose: () -> Unit
) {
    // Selected period: 0 = day, 1 = week, 2 = month, 3 = year
    var tab by remember { mutableStateOf(2) }
    // usePlatformDefaultWidth = false lets the dialog take the whole screen width, and back or
    // outside dismissal goes through the same onClose as the close text.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(palette.bg)
                .padding(horizontal = 18.dp)
        ) {
            Spacer(Modifier.height(40.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("统计", color = palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Uses a raw tap detector instead of a clickable modifier, so tapping the close
                // text gives no ripple or focus feedback.
                Text(
                    "关闭",
                    color = palette.dim,
                    fontSize = 14.sp,
                    modifier = Modifier.pointerInput(Unit) { detectTapGestures { onClose() } }
                )
            }
            Spacer(Modifier.height(14.dp))

            // A new Calendar is read on every recomposition, but it is not a key of the remember
            // below. The filter therefore reruns only when tab or list changes, using the time
            // from that composition.
            val now = Calendar.getInstance()
            val filtered = remember(tab, list) { filterFor(tab, list, now) }
            // Summed on each recomposition; an empty period gives 0, which is passed to Donut as
            // the total.
            val total = filtered.sumOf { it.amount }

            Column(
                Modifier
                    .fillMaxWidth()
                    .shadow(10.dp, RoundedCornerShape(24.dp))
                    .background(palette.card, RoundedCornerShape(24.dp))
                    .padding(18.dp)
            ) {
                // The string template turns whatever titleFor returns into text.
                Text("${titleFor(tab)}", color = palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${filtered.size} 笔", color = palette.faint, fontSize = 11.sp)
                Spacer(Modifier.height(14.dp))
                // Each tab takes an equal weighted share of the row, so the four pills are always
                // the same width.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each label's index is the tab code itself, so tapping "周" sets tab to 1 and
                    // triggers a refilter for the week.
                    listOf("日", "周", "月", "年").forEachIndexed { i, t ->
                        val on = tab == i
                        Text(
                            t,
                            color = if (on) Color.White else palette.dim,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(19.dp))
                                .background(if (on) palette.text else Color.Transparent)
                                .border(if (on) 0.dp else 1.dp, if (on) Color.Transparent else palette.hairline, RoundedCornerShape(19.dp))
                                .pointerInput(i) { detectTapGestures { tab = i } }
                                .padding(vertical = 10.dp)
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Donut receives both the filtered entries and their precomputed total.
                    Donut(filtered, total, palette)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        // Only the first five category pairs are shown; take returns all of them
                        // when there are fewer than five.
                        val items = cats(filtered).take(5)
                        if (items.isEmpty()) {
                            // Shown when the chosen period has no categories, so the legend column
                            // is never blank.
                            Text("这段时间还没有账", color = palette.faint, fontSize = 12.sp)
                        } else items.forEach { (c, s) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(9.dp).clip(CircleShape).background(c.color))
                                Spacer(Modifier.width(7.dp))
                                Text(c.title, color = palette.text, fontSize = 13.sp)
                                Spacer(Modifier.weight(1f))
                                // Prefixes the sum with ¥ after money formats it.
                                Text("¥${money(s)}", color = palette.dim, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            // weight(1f) gives the list whatever height is left below the card, so only the list
            // scrolls while the header and card stay fixed. Unlike the five-item legend, it shows
            // every filtered entry.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(filtered) { exp ->
                    ExpenseRow(exp, palette)
                }
            }
            // Keeps the last row clear of the bottom edge of the screen.
            Spacer(Modifier.height(20.dp))
        }
    }
}
