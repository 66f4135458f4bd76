/*
 * Fixed set of spending categories, each pairing a stored string key with a Chinese display title,
 * an emoji and a Compose color; byKey turns a saved key back into a constant.
 */
package com.velsadex.jizhang

import androidx.compose.ui.graphics.Color

enum class Category(val key: String, val title: String, val emoji: String, val color: Color) {
    food("food", "餐饮", "🍜", Color(0xFFF2A65A)),
    transport("transport", "交通", "🚕", Color(0xFF6FA8FF)),
    home("home", "居住", "🏠", Color(0xFF9B8CFF)),
    shopping("shopping", "购物", "🛍️", Color(0xFFFF8FB1)),
    health("health", "医疗", "💊", Color(0xFF4FC3A1)),
    fun_("fun", "娱乐", "🎬", Color(0xFFF5C542)),
    learning("learning", "学习", "📚", Color(0xFF7FB2F0)),
    bills("bills", "缴费", "🧾", Color(0xFFB0B7C3)),
    lending("lending", "借出", "↗️", Color(0xFF8FA6FF)),
    other("other", "其他", "•", Color(0xFFB0B7C3));

    companion object {
        /**
         * Matches on key, not on the constant name, so "fun" yields fun_; any unknown key falls
         * back to other.
         */
        fun byKey(k: String) = entries.firstOrNull { it.key == k } ?: other
    }
}
