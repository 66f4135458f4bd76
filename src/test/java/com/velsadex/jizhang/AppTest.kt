/*
 * The jobs of 记个账, each run from MainActivity as a user starts it, with Robolectric as the host.
 */
package com.velsadex.jizhang

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.Calendar

/**
 * Each test starts MainActivity through startApp and works it only through the texts it shows and
 * touches on them. Saved data lives in Store and the "jigezhang" SharedPreferences, which
 * Robolectric clears between tests, so every test begins with no expenses.
 */
@RunWith(RobolectricTestRunner::class)
// Native graphics: text measured as on a device, and true pixels for the skin and card checks.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen, tall enough for the statistics to show every row.
@Config(qualifiers = "w360dp-h800dp")
class AppTest {
    // Compose's main dispatcher outlives a test; one still waiting for the looper when Robolectric
    // clears it would hold up every later test.
    @After
    fun drain() = idle(2000)

    @Test
    fun startShowsTitleHintsAndMic() {
        // With nothing saved, the screen holds only the three home texts and the mic caption, in
        // that order. Any further text would fail this exact comparison.
        assertEquals(home + "按住说话", startApp().texts())
    }

    @Test
    fun spokenExpensesAreConfirmedAndKept() {
        // The mic needs both the RECORD_AUDIO grant and a recognition service that resolves; the
        // two tests below show the notice shown when either is missing.
        grantMic(); addRecognitionService()
        val activity = startApp()
        // The block runs while the finger is still down, so the results reach the recognizer
        // started by this press before release.
        activity.holdMic {
            assertTrue("松手保存" in activity.texts())
            // idle lets the main looper deliver the callback and recompose before the texts are
            // read.
            recognizer().triggerOnPartialResults(results("午饭25"))
            idle()
            assertTrue("午饭25" in activity.texts())
            // The final result holds two amounts, so after release the summary shows the total, 25
            // + 18 = 43, and counts 2 items.
            recognizer().triggerOnResults(results("午饭25，打车18"))
            idle()
        }
        assertTrue(activity.texts().containsAll(listOf("¥43", "2 笔 · 已分好类", "午饭", "¥25", "打车", "¥18")))
        // The list puts the later item first: 打车 comes before 午饭 though it was spoken second. Each
        // card reads emoji, note, category, amount.
        activity.touch("完成")
        assertEquals(home + listOf("🚕", "打车", "交通", "¥18", "🍜", "午饭", "餐饮", "¥25", "按住说话"), activity.texts())
        // Once 完成 is handled the list is already stored, so it is read back as raw text and
        // checked only for both notes.
        val saved = activity.getSharedPreferences("jigezhang", 0).getString("expenses", null)!!
        assertTrue("午饭" in saved && "打车" in saved)
    }

    @Test
    fun micAsksForPermissionThenListens() {
        addRecognitionService()
        // The cast lets the test call onRequestPermissionsResult itself, since Robolectric answers
        // no permission dialog.
        val activity = startApp() as MainActivity
        activity.holdMic()
        assertTrue("需要麦克风权限，请允许后重试" in activity.texts())
        val request = shadowOf(activity).lastRequestedPermission
        // Exactly one permission is asked for.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The grant comes before the callback, so the next hold passes the permission check. The
        // callback gets the request's own code, as the system would send it.
        grantMic()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        activity.holdMic { assertTrue("松手保存" in activity.texts()) }
        // After a hold that listens, the old permission notice is gone.
        assertTrue("需要麦克风权限，请允许后重试" !in activity.texts())
    }

    @Test
    fun speechProblemsShowTheirNotice() {
        grantMic()
        val activity = startApp()
        // This first hold comes before any service is registered, so the mic is granted but
        // nothing resolves for RecognitionService.SERVICE_INTERFACE.
        activity.holdMic()
        assertTrue("这台设备没有语音识别服务" in activity.texts())
        addRecognitionService()
        // Text with no number gives Parser.parse nothing to keep.
        activity.holdMic { recognizer().triggerOnResults(results("今天没花钱")); idle() }
        assertTrue("这句话里没听出金额" in activity.texts())
        activity.holdMic { recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK); idle() }
        // The error notice takes the place of the earlier one; it does not add to it.
        assertTrue("网络不太好" in activity.texts() && "这句话里没听出金额" !in activity.texts())
    }

    /**
     * The grant is made on the application, so it covers the activity that is already running as
     * well as later ones.
     */
    private fun grantMic() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun addRecognitionService() {
        // Only whether a service resolves matters here; the package and class names are made up.
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
    }

    /**
     * Reads the recognizer the app created most recently, so call it only after holdMic has
     * pressed the button.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Builds the bundle SpeechRecognizer delivers, with a single candidate under
     * RESULTS_RECOGNITION.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun longPressOnCardDeletesIt() {
        save(Expense(amount = 25.0, note = "午饭", category = Category.food), Expense(amount = 18.0, note = "打车", category = Category.transport))
        val activity = startApp()
        // A hold of 1000 ms deletes at once, with no dialog to confirm.
        activity.longPress("午饭")
        assertTrue("打车" in activity.texts() && "午饭" !in activity.texts())
        // The deletion is stored, not only hidden.
        assertEquals(listOf("打车"), Store(activity).expenses.map { it.note })
        assertEquals(emptyList<String>(), activity.dialogTexts())
    }

    @Test
    fun doubleTapOpensStatisticsByPeriod() {
        // The start of this year: inside 年, outside 月 but in January.
        val newYear = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        save(Expense(amount = 30.0, note = "旧衣服", category = Category.shopping, createdAt = newYear.timeInMillis),
            Expense(amount = 25.0, note = "午饭", category = Category.food), Expense(amount = 12.5, note = "晚饭", category = Category.food),
            Expense(amount = 18.0, note = "打车", category = Category.transport))
        val january = Calendar.getInstance().get(Calendar.MONTH) == Calendar.JANUARY
        val activity = startApp()
        // The two touches land on the title, and idle(500) lets the double tap finish.
        activity.doubleTap("记个账")
        var stats = activity.dialogTexts()
        // Food adds up to 25 + 12.5 = 37.5, which is not whole and so prints as ¥37.50.
        assertTrue(stats.containsAll(listOf("统计", "本月支出", "餐饮", "¥37.50", "交通", "¥18", "午饭", "晚饭", "打车")))
        assertEquals(january, "旧衣服" in stats)
        activity.touch("年")
        stats = activity.dialogTexts()
        // The year view counts all four expenses.
        assertTrue(stats.containsAll(listOf("年度支出", "4 笔", "购物", "¥30", "旧衣服")))
        activity.touch("日")
        // The day view lists the expenses saved today.
        assertTrue(activity.dialogTexts().containsAll(listOf("当日支出", "午饭", "打车")))
        activity.touch("关闭")
        assertEquals(emptyList<String>(), activity.dialogTexts())
    }

    @Test
    fun longPressOnScreenPicksSkinAndCardStyle() {
        save(Expense(amount = 25.0, note = "午饭", category = Category.food))
        var activity = startApp()
        // At the start the mic is not red and the card has its tilted layer, which is style 2.
        assertEquals(listOf(false, true), listOf(activity.micIsRed(), activity.cardHasBackingLayer()))
        activity.longPress("记个账")
        assertTrue(activity.dialogTexts().containsAll(listOf("皮肤", "✓", "卡片样式", "样式一", "样式二")))
        // The first circle under 皮肤 is the red skin.
        activity.touch("皮肤", at = { Offset(it.left + 15 * activity.dp, it.bottom + 25 * activity.dp) })
        activity.touch("样式一")
        // The red skin and style 1 both take effect at once.
        assertEquals(listOf(true, false), listOf(activity.micIsRed(), activity.cardHasBackingLayer()))
        // A new activity reads both choices back from storage.
        activity = startApp()
        assertEquals(listOf(true, false), listOf(activity.micIsRed(), activity.cardHasBackingLayer()))
    }

    @Test
    fun storedDataComesBackOrFallsBack() {
        save(Expense(amount = 25.0, note = "午饭", category = Category.food), Expense(amount = 18.0, note = "打车", category = Category.transport))
        assertEquals(home + listOf("🚕", "打车", "交通", "¥18", "🍜", "午饭", "餐饮", "¥25", "按住说话"), startApp().texts())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jigezhang", 0)
        // commit writes at once, so the next startApp sees them. The unknown category "lottery"
        // shows as 其他 with a "•" emoji, and the unknown skin "pink" falls back to green.
        prefs.edit().putString("expenses", """[{"id":"a","amount":9,"note":"彩票","category":"lottery","createdAt":1}]""").putString("skin", "pink").commit()
        assertEquals(home + listOf("•", "彩票", "其他", "¥9", "按住说话"), startApp().texts())
        assertEquals("green", Store(RuntimeEnvironment.getApplication()).skin.id)
        // Broken JSON gives an empty list rather than a crash.
        prefs.edit().putString("expenses", "[{").commit()
        assertEquals(home + "按住说话", startApp().texts())
    }

    /**
     * The three texts at the top of every screen, in layout order.
     */
    private val home = listOf("记个账", "一次说完今天的花销", "双击屏幕看统计 · 长按换皮肤")

    /**
     * Writes through Store before startApp, so the activity reads them when it is created.
     */
    private fun save(vararg expenses: Expense) = Store(RuntimeEnvironment.getApplication()).add(expenses.toList())

    // Left of the glyph on the mic button.
    private fun Activity.micIsRed() = bounds("按住说话").let { screenshot().getPixel((it.center.x - 25 * dp).toInt(), (it.top - 75 * dp).toInt()) }
        .let { Color.red(it) > Color.green(it) }

    // Just below the card, where style 2's tilted layer shows over the background.
    private fun Activity.cardHasBackingLayer() = bounds("餐饮").let { screenshot().getPixel(window.decorView.width / 2, (it.bottom + 15 * dp).toInt()) } != Palette().bg.toArgb()
}
