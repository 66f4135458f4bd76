/*
 * The jobs of 记个账, each run from MainActivity as a user starts it, with Robolectric as the host.
 */
package com.velsadex.jizhang

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startShowsTitleHintsAndMic() {
        assertEquals(listOf("记个账", "一次说完今天的花销", "双击屏幕看统计 · 长按换皮肤", "按住说话"), startApp().texts())
    }
}
