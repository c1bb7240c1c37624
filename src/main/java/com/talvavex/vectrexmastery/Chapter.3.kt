package com.talvavex.vectrexmastery

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cover title block, author line and the two columns of statistics.
@Composable
private fun ColumnScope.CoverText(titleSize: Int, bottomPadding: Dp) {
    Text(
        "VECTOR HARDWARE  ·  GAME DEVELOPMENT",
        color = Paper.inkSecondary, letterSpacing = 2.sp, style = Ios.caption
    )
    // Line height follows the title size plus 4 sp of leading, so a titleSize of 34 gives 38 sp
    // lines.
    Text(
        "Vectrex Mastery",
        color = Paper.ink,
        fontSize = titleSize.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        lineHeight = (titleSize + 4).sp,
        modifier = Modifier.padding(top = 10.dp)
    )
    Text(
        "From an empty folder to a cartridge you can sell — C and 6809 assembly, " +
            "with every number in the text measured against a ROM that really ran.",
        color = Paper.ink, fontSize = 17.sp, lineHeight = 24.sp,
        fontFamily = FontFamily.Serif,
        modifier = Modifier.padding(top = 12.dp, end = 12.dp)
    )
    Text(
        "Alex Marlow",
        color = Paper.inkSecondary, fontSize = 15.sp,
        fontFamily = FontFamily.Serif,
        modifier = Modifier.padding(top = 12.dp)
    )

    // The weighted spacer takes all leftover height, so the divider and statistics sit at the
    // bottom of the cover. This relies on the parent column having a bounded height.
    Spacer(Modifier.weight(1f))

    // Divider line, then the statistics in two columns
    Box(Modifier.fillMaxWidth().height(1.dp).background(Paper.card))
    // bottomPadding lets the caller set the gap below the statistics row.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both columns use weight 1f, so they split the width left after the 24 dp gap equally.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CoverStat("CHAPTERS", "40", " + 7 appendices")
            CoverStat("CYCLES PER FRAME", "30,000", "")
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CoverStat("WORDS", "46,167", "")
            CoverStat("RUNNABLE HERE", "15", " stages + 2 demos")
        }
    }
}
