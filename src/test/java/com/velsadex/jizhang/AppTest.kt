/*
 * The jobs of 记个账, each run from MainActivity as a user starts it, with Robolectric as the host.
 */
package com.velsadex.jizhang

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
// Native graphics: Compose measures text and lays out the list as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    // Compose's main dispatcher outlives a test; one still waiting for the looper when Robolectric
    // clears it would hold up every later test.
    @After
    fun drain() = idle(2000)

    @Test
    fun startShowsTitleHintsAndMic() {
        assertEquals(listOf("记个账", "一次说完今天的花销", "双击屏幕看统计 · 长按换皮肤", "按住说话"), startApp().texts())
    }

    @Test
    fun spokenExpensesAreConfirmedAndKept() {
        grantMic(); addRecognitionService()
        val activity = startApp()
        activity.holdMic {
            assertTrue("松手保存" in activity.texts())
            recognizer().triggerOnPartialResults(results("午饭25"))
            idle()
            assertTrue("午饭25" in activity.texts())
            recognizer().triggerOnResults(results("午饭25，打车18"))
            idle()
        }
        assertTrue(activity.texts().containsAll(listOf("¥43", "2 笔 · 已分好类", "午饭", "¥25", "打车", "¥18")))
        activity.touch("完成")
        assertEquals(listOf("记个账", "一次说完今天的花销", "双击屏幕看统计 · 长按换皮肤",
            "🚕", "打车", "交通", "¥18", "🍜", "午饭", "餐饮", "¥25", "按住说话"), activity.texts())
        val saved = activity.getSharedPreferences("jigezhang", 0).getString("expenses", null)!!
        assertTrue("午饭" in saved && "打车" in saved)
    }

    @Test
    fun micAsksForPermissionThenListens() {
        addRecognitionService()
        val activity = startApp() as MainActivity
        activity.holdMic()
        assertTrue("需要麦克风权限，请允许后重试" in activity.texts())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        grantMic()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        activity.holdMic { assertTrue("松手保存" in activity.texts()) }
        assertTrue("需要麦克风权限，请允许后重试" !in activity.texts())
    }

    @Test
    fun speechProblemsShowTheirNotice() {
        grantMic()
        val activity = startApp()
        activity.holdMic()
        assertTrue("这台设备没有语音识别服务" in activity.texts())
        addRecognitionService()
        activity.holdMic { recognizer().triggerOnResults(results("今天没花钱")); idle() }
        assertTrue("这句话里没听出金额" in activity.texts())
        activity.holdMic { recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK); idle() }
        assertTrue("网络不太好" in activity.texts() && "这句话里没听出金额" !in activity.texts())
    }

    private fun grantMic() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun addRecognitionService() {
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
}
