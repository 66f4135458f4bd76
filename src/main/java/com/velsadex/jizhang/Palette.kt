/*
 * Theme colors, each with a default so Palette() alone yields the full set: background, three text
 * tones from strong to faint, card, hairline and three accent shades.
 */
package com.velsadex.jizhang

import androidx.compose.ui.graphics.Color

data class Palette(
    val bg: Color = Color(0xFFF4F8EC),
    val text: Color = Color(0xFF1F2A14),
    val dim: Color = Color(0xFF6E7A63),
    val faint: Color = Color(0xFF9AA48F),
    val card: Color = Color(0xFFFFFFFF),
    val hairline: Color = Color(0xFFE2E8D8),
    val accent: Color = Color(0xFF6CB22C),
    val deep: Color = Color(0xFF3F7A14),
    val soft: Color = Color(0xFFE8F4D4)
)
