/*
 * Shared palette of fixed colors, each written as 0xAARRGGBB with alpha FF, so fully opaque.
 */
package com.talvavex.vectrexmastery

import androidx.compose.ui.graphics.Color

object Paper {
    val page = Color(0xFFF2ECDF)
    val card = Color(0xFFE6DFCF)
    val ink = Color(0xFF0B0B0B)
    val inkSecondary = Color(0xFF5B5750)
    val inkCode = Color(0xFF1F2A44)
    val accent = Color(0xFF9A3B2A)
    val wine = Color(0xFF6B1D2A)
    val inkSoft = Color(0xFF3B3833)
    val body = Color(0xFF26241F)
}
