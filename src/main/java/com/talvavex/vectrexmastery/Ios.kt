/*
 * Holds the app's dark color palette, two corner radii and a text style scale as plain values that
 * composables read directly.
 */
package com.talvavex.vectrexmastery

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared colors, corner radii and text styles modeled on the iOS look.
 */
object Ios {
    // Dark semantic colors
    val background       = Color(0xFF000000)
    val groupedSecondary = Color(0xFF1C1C1E)
    val groupedTertiary  = Color(0xFF2C2C2E)
    /**
     * Fill, separator and secondary label colors are translucent, because the first byte of each
     * ARGB literal is alpha: 0x3D is about 24% opacity, 0x29 about 16% and 0x1F about 12%, so they
     * tint whatever is drawn beneath them.
     */
    val fill             = Color(0x3DFFFFFF)
    val fillSecondary    = Color(0x29FFFFFF)
    val fillTertiary     = Color(0x1FFFFFFF)
    val separator        = Color(0x99545458)
    val label            = Color(0xFFFFFFFF)
    val labelSecondary   = Color(0x99EBEBF5)
    val labelTertiary    = Color(0x4DEBEBF5)
    val tint             = Color(0xFF0A84FF)
    val segmentBg        = Color(0x3D767680)
    val segmentSelected  = Color(0xFF636366)

    /**
     * Ios.corner shapes the play panel's shadow, clip and border alike; cornerSmall is the tighter
     * radius.
     */
    val corner      = 20.dp
    val cornerSmall = 12.dp

    // Type scale (system font)
    val largeTitle = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold,     letterSpacing = 0.37.sp, lineHeight = 41.sp)
    val title2     = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold,     letterSpacing = 0.35.sp, lineHeight = 28.sp)
    val title3     = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.38.sp, lineHeight = 25.sp)
    val headline   = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.41).sp, lineHeight = 22.sp)
    val body       = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal,   letterSpacing = (-0.41).sp, lineHeight = 24.sp)
    /**
     * Styles that omit fontWeight or letterSpacing leave those unspecified, so they fall back to
     * whatever style they are merged with.
     */
    val subheadline= TextStyle(fontSize = 15.sp, letterSpacing = (-0.24).sp, lineHeight = 20.sp)
    val footnote   = TextStyle(fontSize = 13.sp, letterSpacing = (-0.08).sp, lineHeight = 18.sp)
    val caption    = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    /**
     * This is the only style that sets a font family; the others use the default family.
     */
    val mono       = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
}
