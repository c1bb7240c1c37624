package com.talvavex.vectrexmastery

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TableView(table: Block.Table, modifier: Modifier = Modifier) {
    // The header sets the column count. Extra row cells beyond it are never drawn.
    val cols = table.header.size
    // left-align text cells; keep numeric / short-code cells centred under wide tables
    val numRe = Regex("^[~≈<>≤≥+\\-]?[0-9][0-9,.'’%×/–\\- ]*( ?[A-Za-z%]{1,2})?$")
    // 4+ columns can't share one screen width: give each column a content-sized width and scroll.
    val wide = cols > 3
    // Longest text (visible chars of markup) per column drives adaptive widths.
    val longest = (0 until cols).map { c ->
        val all = listOf(table.header[c]) + table.rows.map { if (c >= 0 && c < it.size) it[c] else "" }
        // Clamp before the width rule, so a 3-char column counts as 6 and a 50-char column as 36.
        // The clamp to 6 also means every column still counts as short (≤ 7) when it holds only
        // one or two characters.
        all.maxOf { strip(it).length }.coerceIn(6, 36)
    }
    // Width is 7 dp per character, clamped: 10 chars gives 70 dp, raised to 72 dp; 36 chars gives
    // 252 dp, capped at 240 dp.
    val cellMod: (Int) -> Modifier = remember(wide, longest) {
        { c -> if (wide) Modifier.width((longest[c] * 7).dp.coerceIn(72.dp, 240.dp)) else Modifier }
    }
    val grid: @Composable () -> Unit = {
        Column(
            // wide: size the block to its content so the bottom hairline spans every column
            // (a fillMax divider sits only under the visible viewport while scrolling)
            modifier = if (wide) Modifier.width(IntrinsicSize.Max) else Modifier.fillMaxWidth()
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                for (c in 0 until cols) {
                    tableViewCell(numRe, wide, cellMod, longest, table.header[c].uppercase(), c, true, this)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Paper.ink.copy(alpha = 0.35f)))
            for ((ri, row) in table.rows.withIndex()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    for (c in 0 until cols) {
                        // Rows shorter than the header get blank cells, so every row keeps the
                        // same column grid.
                        tableViewCell(numRe, wide, cellMod, longest, if (c >= 0 && c < row.size) row[c] else "", c, false, this)
                    }
                }
                // Only rows after the last get a separator, so the final row has no line under it.
                if (ri < table.rows.size - 1) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Paper.card))
                }
            }
        }
    }
    if (wide) {
        Box(
            modifier.fillMaxWidth().padding(bottom = 14.dp).horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) { grid() }
    } else {
        Box(
            modifier.fillMaxWidth().padding(bottom = 14.dp),
            contentAlignment = Alignment.TopStart
        ) { grid() }
    }
}

@Composable
private fun RowScope.tableViewCell(
    numRe: Regex, wide: Boolean, cellMod: (Int) -> Modifier, longest: List<Int>,
    text: String, c: Int, header: Boolean, scope: RowScope
) {
    val bare = text.trim()
    // Centring applies only to wide tables. A column whose longest entry is at most 7 characters
    // centres every cell, header included, whether or not the text matches numRe.
    val center = wide && (bare.matches(numRe) || longest[c] <= 7)
    with(scope) {
        if (wide) {
            // numeric and short-code cells centred, text cells left-aligned
            Box(
                cellMod(c).padding(horizontal = 6.dp, vertical = 8.dp),
                // align header labels and cell values to the bottom so wrapping
                // lines share one base -> edges read straight
                contentAlignment = if (center) Alignment.BottomCenter else Alignment.BottomStart
            ) {
                Text(
                    buildInline(text, if (header) Paper.ink else Paper.body, Fonts.geist, Fonts.jetBrains, fontSize = 14.sp),
                    textAlign = if (center) TextAlign.Center else TextAlign.Start
                )
            }
        } else {
            // weighted cell: columns share the row width evenly
            Row(Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 8.dp)) {
                Text(buildInline(text, if (header) Paper.ink else Paper.body, Fonts.geist, Fonts.jetBrains, fontSize = 14.sp))
            }
        }
    }
    // Put a vertical divider after every column except the last.
    if (c + 1 < longest.size) {
        Box(
            (if (wide) Modifier else Modifier.fillMaxHeight())
                .width(1.dp).background(if (header) Paper.ink.copy(alpha = 0.35f) else Paper.card)
        )
    }
}
