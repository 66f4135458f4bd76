/*
 * Builds the app's single Compose screen. It wires voice input from Speech through Parser into a
 * confirmation sheet and then into Store, and shows saved expenses newest first. One pointer
 * handler on the root Box opens the skin picker on a long press and the stats screen on a double
 * tap. Local state mirrors Store and is re-read after every write so the list recomposes. Optional
 * overlays are drawn after the main Box so they sit on top of it.
 */
package com.velsadex.jizhang

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Whole amounts drop the decimals and others keep two, so 12.0 gives "12" and 12.5 gives "12.50";
 * Locale.US keeps the separator a dot on every device locale.
 */
fun money(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.2f", v)

@Composable
fun JizhangApp(ctx: Context, micGranted: Boolean, requestMic: () -> Unit) {
    // remember keeps one Store and one Speech across recompositions, so callbacks and the
    // recognizer are not recreated on each redraw.
    val store = remember { Store(ctx) }
    val speech = remember { Speech(ctx) }

    var skin by remember { mutableStateOf(store.skin) }
    var style by remember { mutableStateOf(store.cardStyle) }
    // This is read from Store only once, so every Store write below must be followed by
    // reassigning it, or the list stays stale.
    var expenses by remember { mutableStateOf(store.expenses) }
    var draft by remember { mutableStateOf<List<Expense>>(emptyList()) }
    var transcript by remember { mutableStateOf("") }
    var listening by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    var showStats by remember { mutableStateOf(false) }
    var showSummary by remember { mutableStateOf(false) }

    val p = paletteFor(skin)

    // The callbacks are reassigned on every composition, so the remembered Speech always calls
    // lambdas bound to the current state setters.
    speech.onPartial = { transcript = it }
    speech.onFinal = { text ->
        transcript = text
        val parsed = Parser.parse(text)
        if (parsed.isEmpty()) notice = "这句话里没听出金额"
        else {
            draft = parsed
            showSummary = true
        }
    }
    speech.onError = { notice = it }

    // 长按: 打开换皮肤面板; 双击: 打开统计
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg)
            .pointerInput(Unit) {
                // lastUp holds the release time of a pending first tap; 0 means none is pending.
                awaitPointerEventScope {
                    var lastUp = 0L
                    while (true) {
                        awaitFirstDown(requireUnconsumed = false)
                        // A null result, which the timeout gives while the finger is still down,
                        // is handled as a long press.
                        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            waitForUpOrCancellation()
                        }
                        if (up == null) {
                            // 按住未抬手 => 长按
                            lastUp = 0L
                            showPicker = true
                            continue
                        }
                        // If the timeout were 300 ms, a first release at 1000 and a second at 1200
                        // differ by 200 and open stats. The initial 0 makes the first tap always
                        // take the else branch.
                        if (up.uptimeMillis - lastUp < viewConfiguration.doubleTapTimeoutMillis) {
                            // The reset makes a third quick tap start a new pair instead of
                            // reopening stats.
                            lastUp = 0L
                            showStats = true
                        } else {
                            lastUp = up.uptimeMillis
                        }
                    }
                }
            }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(54.dp))
            Text("记个账", color = p.text, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text("一次说完今天的花销", color = p.dim, fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
            Text("双击屏幕看统计 · 长按换皮肤", color = p.faint, fontSize = 12.sp)

            Spacer(Modifier.height(18.dp))

            // 实时转写气泡
            if (transcript.isNotBlank() && !showSummary) {
                // The live bubble hides while the summary sheet is open; after a dismiss it
                // reappears, because dismissing leaves the transcript in place.
                Text(
                    text = transcript,
                    color = p.text,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(10.dp, RoundedCornerShape(20.dp))
                        .background(p.card, RoundedCornerShape(20.dp))
                        .padding(16.dp),
                )
                Spacer(Modifier.height(10.dp))
            }

            // 最近几笔
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The reversed order puts the last stored entry at the top. The keys must be
                // unique ids, or LazyColumn fails.
                items(expenses.reversed(), key = { it.id }) { e ->
                    ExpenseRow(e, p, style, onDelete = {
                        store.remove(e)
                        expenses = store.expenses
                    })
                }
            }

            MicArea(listening, p) { on ->
                if (on) {
                    // Each new press clears the old transcript and notice; the notice is otherwise
                    // only replaced, never cleared.
                    transcript = ""
                    notice = null
                    // The permission check comes first, so listening turns true only when
                    // recognition actually starts.
                    if (!micGranted) {
                        notice = "需要麦克风权限，请允许后重试"
                        requestMic()
                    } else if (!speech.available()) {
                        notice = "这台设备没有语音识别服务"
                    } else {
                        listening = true
                        speech.start()
                    }
                } else {
                    listening = false
                    speech.stop()
                }
            }
            Spacer(Modifier.height(22.dp))
        }

        // 提示条
        notice?.let {
            // The notice floats at a fixed offset over the Column instead of pushing the layout
            // down.
            Text(
                it,
                color = Color(0xFFC2410C),
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 210.dp)
                    .background(Color(0xFFFFF1E6), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }

    if (showSummary) {
        // Confirm saves the draft and resets it. Dismiss only hides the sheet and keeps the draft
        // until the next final result replaces it.
        SummarySheet(
            items = draft,
            p = p,
            onConfirm = {
                store.add(draft)
                expenses = store.expenses
                draft = emptyList()
                transcript = ""
                showSummary = false
            },
            onDismiss = { showSummary = false },
        )
    }

    if (showStats) StatsScreen(expenses, p, style, skin) { showStats = false }

    if (showPicker) {
        // Each choice updates both the local state, to restyle now, and Store, so the choice
        // persists.
        PickerSheet(
            currentSkin = skin,
            currentStyle = style,
            onSkin = { skin = it; store.skin = it },
            onStyle = { style = it; store.cardStyle = it },
            onDismiss = { showPicker = false },
        )
    }
}
