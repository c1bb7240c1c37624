package com.talvavex.vectrexmastery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contents screen: title, intro text, then each part's stages laid out in rows of `columns`.
@Composable
fun ContentsPage(
    stages: List<Stage>,
    onPick: (Stage) -> Unit,
    columns: Int,
    modifier: Modifier = Modifier,
) {
    val inset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Stages keyed by label, so each part can list its own in its order.
    val labels = remember(stages) { stages.associateBy { it.label } }

    // The top padding never drops below 24dp. With no status bar inset it comes to 32dp.
    Column(
        modifier = modifier.padding(top = maxOf(inset, 24.dp) + 8.dp, bottom = 48.dp),
    ) {
        Text("Contents", color = Paper.ink, style = Ios.largeTitle)
        Text(
            "Forty chapters in seven parts, and seven appendices. " +
                "Every chapter runs beside its own stage of Vector Siege.",
            color = Paper.inkSecondary, style = Ios.subheadline,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )

        Parts.all.forEach { part ->
            Column(modifier = Modifier.padding(top = 18.dp, bottom = 4.dp)) {
                Text(part.title.uppercase(), color = Paper.accent,
                    style = Ios.caption, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.6.sp)
                Box(Modifier.fillMaxWidth().padding(top = 6.dp).height(1.dp)
                    .background(Paper.card))
            }
            // Labels with no matching stage are dropped, and stages under no part never appear. If
            // stages repeat a label, only the last is found.
            val partStages = part.labels.mapNotNull { labels[it] }
            // chunked throws if columns is zero or negative, so columns must be at least 1.
            partStages.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { stage ->
                        ContentsEntry(stage, Modifier.weight(1f)) { onPick(stage) }
                    }
                    // The last row may be short, so it is padded with weighted spacers to keep its
                    // entries the same width as in full rows. With 3 columns and 5 stages, the
                    // second row holds 2 entries and 1 spacer.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
