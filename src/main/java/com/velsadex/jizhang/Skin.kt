/*
 * Groups an id and title with three Compose colours: accent, deep and soft.
 */
package com.velsadex.jizhang

import androidx.compose.ui.graphics.Color

data class Skin(val id: String, val title: String, val accent: Color, val deep: Color, val soft: Color)
