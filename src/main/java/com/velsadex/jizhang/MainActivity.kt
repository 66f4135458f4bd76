/*
 * Hosts the Compose app and tracks microphone permission: it reads the grant at startup, hands it
 * to JizhangApp with a callback that opens the system prompt, and writes the answer back into
 * observable state.
 */
package com.velsadex.jizhang

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class MainActivity : ComponentActivity() {

    // 麦克风运行时权限（RECORD_AUDIO 是危险权限，需要显式申请）
    private var micGranted by mutableStateOf(false)

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts; the result updates micGranted, which recomposes the UI.
     */
    private val micLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> micGranted = granted }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 记录启动时是否已授予麦克风权限
        micGranted = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        setContent {
            JizhangApp(ctx = this, micGranted = micGranted, requestMic = {
                micLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            })
        }
    }
}

/*
 * Builds the app's single Compose screen. It wires voice input from Speech through Parser into a
 * confirmation sheet and then into Store, and shows saved expenses newest first. One pointer
 * handler on the root Box opens the skin picker on a long press and the stats screen on a double
 * tap. Local state mirrors Store and is re-read after every write so the list recomposes. Optional
 * overlays are drawn after the main Box so they sit on top of it.
 */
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
                        // Presses that the mic button or a card consumes stay theirs.
                        awaitFirstDown()
                        // The timeout gives null while the finger is still down, which is handled
                        // as a long press; a gesture that a child takes over, such as a scroll of
                        // the list, also ends in null, but from waitForUpOrCancellation, and is
                        // left alone.
                        var cancelled = false
                        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            waitForUpOrCancellation().also { cancelled = it == null }
                        }
                        if (cancelled) continue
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
                    EntryCard(e, style, p, onDelete = {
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
            list = draft,
            p = p,
            onDone = {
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
            skin = skin,
            style = style,
            onSkin = { skin = it; store.skin = it },
            onStyle = { style = it; store.cardStyle = it },
            onDismiss = { showPicker = false },
        )
    }
}

/*
 * Draws an expense as a rounded card, with shadow and background taken from the palette, inside a
 * Box that can stack an extra layer underneath. Only style 2 adds that tilted backing layer; any
 * other value draws the card alone.
 */
// One expense row: category badge, note, category title and amount; a long press calls onDelete.
@Composable
internal fun EntryCard(expense: Expense, style: Int, palette: Palette, onDelete: () -> Unit) {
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

/*
 * Draws a hold-to-record microphone control whose look follows only the listening flag passed in.
 * MicArea reports press and release through onPressChange, and the listening value it receives
 * picks the pulse rings, the button's size and fill, and the caption.
 */
@Composable
private fun MicArea(listening: Boolean, p: Palette, onPressChange: (Boolean) -> Unit) {
    // The detector below outlives recompositions, so it calls the latest onPressChange through
    // this state.
    val currentOnPressChange by rememberUpdatedState(onPressChange)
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
                            currentOnPressChange(true); tryAwaitRelease(); currentOnPressChange(false)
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

/*
 * Reusable Compose pieces for an expense screen: a microphone icon drawn on a canvas, a dialog
 * summarising a batch of expenses, a bar chart of daily values and a dialog showing a score with
 * explanatory text. All of them take colours from a shared Palette rather than a theme. The
 * dialogs never close themselves; they only report taps through callbacks, so the caller decides
 * when to stop composing them.
 */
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
    val max = (daily.maxOrNull() ?: 0.0).let { if (it <= 0.0) 1.0 else it }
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
                    .fillMaxHeight(0.05f + 0.95f * (v / max).toFloat())
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (v > 0) p.accent else p.hairline)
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

/*
 * Draws a modal dialog where the user picks a colour skin and one of two card styles. The sheet
 * keeps no selection state of its own. The current skin and style come in as parameters, and taps
 * are only forwarded through onSkin and onStyle. The tick or green highlight moves only after the
 * caller updates those values and recomposes.
 */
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

/*
 * Renders a full-screen statistics dialog over a list of expenses. The selected period index is
 * the only local state: tapping a tab changes it, which refilters the list through filterFor, and
 * the filtered result then drives the count, total, donut, category legend and the scrolling list
 * of rows. Colours all come from the passed palette.
 */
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
                Text(titleFor(tab), color = palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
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
                    EntryCard(exp, style, palette) {}
                }
            }
            // Keeps the last row clear of the bottom edge of the screen.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/*
 * Filters a list of expenses to the current day, week, month or year chosen by a tab index, then
 * draws a donut chart of per-category totals. The chart turns each category's total into a share
 * of a full circle, ordered largest first. The small helpers at the end only read or write single
 * Compose state values.
 */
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
