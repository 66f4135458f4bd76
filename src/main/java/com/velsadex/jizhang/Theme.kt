package com.velsadex.jizhang

import androidx.compose.ui.graphics.Color

/** 可选皮肤：主色、深色、浅色。 */
val skins = listOf(
    Skin("red", "\u7ea2", Color(0xFFFF7A6B), Color(0xFFB93A2E), Color(0xFFFFE2DC)),
    Skin("orange", "\u6a59", Color(0xFFFFA24C), Color(0xFFC56A17), Color(0xFFFFEBD6)),
    Skin("yellow", "\u9ec4", Color(0xFFF5C542), Color(0xFFB88A10), Color(0xFFFFF4CF)),
    Skin("green", "\u7eff", Color(0xFF6CB22C), Color(0xFF3F7A14), Color(0xFFE8F4D4)),
    Skin("cyan", "\u9752", Color(0xFF3FBFB0), Color(0xFF1B7F74), Color(0xFFDCF4F0)),
    Skin("blue", "\u84dd", Color(0xFF4C8DFF), Color(0xFF1F55B8), Color(0xFFDEE9FF)),
    Skin("purple", "\u7d2b", Color(0xFF9B7BFF), Color(0xFF5B3FC4), Color(0xFFEDE6FF)),
    Skin("gray", "\u7070", Color(0xFF8A8F98), Color(0xFF4C5158), Color(0xFFEDEEF1))
)

/** 基于皮肤构造调色板（中性色取默认值，主色随皮肤）。 */
fun paletteFor(skin: Skin): Palette = Palette(
    accent = skin.accent, deep = skin.deep, soft = skin.soft
)
