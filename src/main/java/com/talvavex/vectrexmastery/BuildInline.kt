/*
 * Turns a line of text with light inline marks into an AnnotatedString. A base style of color,
 * sans font and size is pushed over the whole text; each regex match is then appended with bold,
 * monospace or italic layered on top, and the text between matches is appended plain.
 */
package com.talvavex.vectrexmastery

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Inline marks as styles: **bold**, `code` in [mono], *italic*; the rest in [sans]. */
fun buildInline(text: String, color: Color, sans: FontFamily, mono: FontFamily, fontSize: TextUnit = 15.sp): AnnotatedString =
    buildAnnotatedString {
        pushStyle(SpanStyle(color = color, fontFamily = sans, fontSize = fontSize))
        var at = 0
        // At each position the alternatives are tried in order, so a double asterisk is taken as
        // bold before the single-asterisk italic gets a chance; the lazy groups close each mark at
        // its first closing delimiter.
        for (m in Regex("\\*\\*(.+?)\\*\\*|`(.+?)`|\\*(.+?)\\*").findAll(text)) {
            append(text.substring(at, m.range.first))
            // Only the group of the alternative that matched is non-empty; unmatched groups come
            // back as empty strings, which is why the branches test emptiness.
            val (bold, code, italic) = m.destructured
            when {
                bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
                code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = mono)) { append(code) }
                else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
            }
            // Moves past the closing delimiter so the next plain run, and the tail appended after
            // the loop, start after it.
            at = m.range.last + 1
        }
        append(text.substring(at))
        // Ends the base style pushed before the loop.
        pop()
    }
