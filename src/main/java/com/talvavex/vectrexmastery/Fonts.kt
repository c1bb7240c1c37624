package com.talvavex.vectrexmastery

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The book's font families, from res/font. */
object Fonts {
    val geist = FontFamily(Font(R.font.geist))
    val jetBrains = FontFamily(Font(R.font.jetbrains_mono))
    val bookSans = FontFamily(Font(R.font.book_sans))
    val bookSerif = FontFamily(Font(R.font.book_serif))
}

/** The fonts in use by the cover. */
val LocalFonts = staticCompositionLocalOf { Fonts }
