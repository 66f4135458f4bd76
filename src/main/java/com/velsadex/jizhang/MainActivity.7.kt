/*
 * Filters a list of expenses to the current day, week, month or year chosen by a tab index, then
 * draws a donut chart of per-category totals. The chart turns each category's total into a share
 * of a full circle, ordered largest first. The small helpers at the end only read or write single
 * Compose state values.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.util.Calendar
import kotlin.math.max

private fun statsTab(tab: MutableState<Int>) = tab.value
private fun setStatsTab(tab: MutableState<Int>, v: Int) { tab.value = v }

private fun titleFor(tab: Int): String = when (tab) {
    0 -> "当日支出"; 1 -> "本周支出"; 2 -> "本月支出"; else -> "年度支出"
}

// Keeps the expenses created since the start of the day, week, month or year picked by the tab.
private fun filterFor(tab: Int, all: List<Expense>, now: Calendar): List<Expense> {
    // The start copies now and is cut back to midnight, so tab 0 keeps today's expenses and the
    // other tabs move that midnight further back.
    val start = Calendar.getInstance().apply {
        timeInMillis = now.timeInMillis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    when (tab) {
        0 -> Unit
        // Setting DAY_OF_WEEK to the calendar's own firstDayOfWeek stays in the current week, so
        // on a Wednesday in a Monday-first locale the start becomes Monday 00:00.
        1 -> start.apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }
        2 -> start.apply { set(Calendar.DAY_OF_MONTH, 1) }
        else -> start.apply { set(Calendar.DAY_OF_YEAR, 1) }
    }
    val st = start.timeInMillis
    return all.filter { it.createdAt >= st }
}

// Per-category totals, largest first.
private fun cats(list: List<Expense>): List<Pair<Category, Double>> =
    list.groupBy { it.category }.map { it.key to it.value.sumOf { e -> e.amount } }
        .sortedByDescending { it.second }

@Composable
private fun Donut(items: List<Expense>, total: Double, p: Palette) {
    val rows = cats(items)
    Canvas(Modifier.size(120.dp)) {
        // A zero or negative total draws only a plain ring, which also avoids dividing by zero
        // below.
        if (total <= 0) { drawCircle(p.hairline, style = Stroke(20f)); return@Canvas }
        // An angle of -90 degrees starts at twelve o'clock, and the arcs then run clockwise.
        var start = -90f
        // For a sum of 30 out of a total of 120, the sweep is 90 degrees and is drawn from
        // start+1.2 for 87.6 degrees. A slice under 3.4 degrees is still drawn 1 degree long.
        rows.forEach { (cat, sum) ->
            val sweep = (sum / total * 360f).toFloat()
            // Each arc is shortened slightly to leave a gap between neighbouring categories.
            drawArc(cat.color, start + 1.2f, max(sweep - 2.4f, 1f), false,
                size = Size(size.width, size.height),
                style = Stroke(20f, cap = StrokeCap.Round))
            // The start advances by the full sweep, not the shortened one, so the gaps never add
            // up.
            start += sweep
        }
    }
}

private fun setSkin(state: MutableState<Skin>, v: Skin) { state.value = v }
private fun setExpenses(state: MutableState<List<Expense>>, v: List<Expense>) { state.value = v }
private fun setExpenseItems(state: MutableState<List<Expense>>, v: List<Expense>) { state.value = v }
private fun setText(state: MutableState<String>, v: String) { state.value = v }
private fun setInputText(state: MutableState<String>, v: String) { state.value = v }
private fun micLevelOf(state: State<Float>): Float = state.value
