/*
 * Test helpers: start MainActivity from its launcher intent in Robolectric, read the texts that
 * Compose shows in the activity's window and in its dialogs, and touch them with MotionEvents.
 */
package com.velsadex.jizhang

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Starts the activity that the manifest names for the launcher, as Android does. */
fun startApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    // Robolectric's clock starts near 0, which JizhangApp would take for the end of a first tap.
    idle(2000)
    return activity
}

private fun composeRoot(v: View): ViewRootForTest? =
    v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

private fun Activity.windows(): List<ViewRootForTest> =
    (listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .mapNotNull { composeRoot(it) }

private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

// Measuring first composes what a lazy list shows, as the compose test rule does.
@OptIn(ExperimentalComposeUiApi::class)
private fun Activity.nodes(roots: List<ViewRootForTest> = windows()) =
    roots.onEach { it.measureAndLayoutForTest() }.flatMap { root -> root.semanticsOwner.unmergedRootSemanticsNode.flatten().map { it to root } }

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

/** Every text on screen, dialogs last, in the order that Compose lays them out. */
fun Activity.texts(): List<String> = nodes().mapNotNull { it.first.text() }

/** The texts of the open dialogs alone. */
fun Activity.dialogTexts(): List<String> = nodes(windows().drop(1)).mapNotNull { it.first.text() }

/** The last node showing [text], with the window that holds it. */
private fun Activity.node(text: String) = nodes().last { it.first.text() == text }

fun Activity.bounds(text: String): Rect = node(text).first.boundsInWindow

val Activity.dp get() = resources.displayMetrics.density

/** The activity's window as drawn now (true pixels under @GraphicsMode(NATIVE)). */
fun Activity.screenshot(): Bitmap {
    val screen = window.decorView
    return Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
}

/**
 * Touches the last node showing [text] ([at] picks the point in its bounds), holds it for
 * [holdMillis], runs [whileDown], then lifts.
 */
fun Activity.touch(text: String, holdMillis: Long = 0, at: (Rect) -> Offset = { it.center }, whileDown: () -> Unit = {}) {
    val (node, root) = node(text)
    val at = at(node.boundsInWindow)
    val view = root.view.rootView
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
    idle()
    // Long-press timeouts run on kotlinx's default executor, in real time.
    repeat((holdMillis / 50).toInt()) { Thread.sleep(50); idle(50) }
    whileDown()
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
    idle()
}

/** Holds the mic button, the middle of the 150 dp box above its caption. */
fun Activity.holdMic(whileDown: () -> Unit = {}) =
    touch("按住说话", at = { Offset(it.center.x, it.top - 75 * dp) }, whileDown = whileDown)

fun Activity.longPress(text: String) = touch(text, holdMillis = 1000)

fun Activity.doubleTap(text: String) {
    touch(text); touch(text)
    idle(500)
}

