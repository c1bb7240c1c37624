package com.talvavex.vectrexmastery

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws one block of chapter content, choosing the layout from the block's kind.
@Composable
fun BlockView(block: Block, modifier: Modifier = Modifier) {
    // Level 1 or lower headings get title2 with 4dp top padding; deeper levels get title3 with
    // 18dp.
    when (block) {
        is Block.Heading -> Text(
            strip(block.text),
            style = if (block.level <= 1) Ios.title2 else Ios.title3,
            color = Paper.ink,
            modifier = modifier.padding(top = if (block.level <= 1) 4.dp else 18.dp, bottom = 8.dp),
        )
        is Block.Para -> Text(strip(block.text), style = Ios.body, color = Paper.ink,
            modifier = modifier.padding(bottom = 12.dp))
        is Block.Bullet -> Row(modifier.padding(start = 4.dp, bottom = 8.dp)) {
            // The "•" marker gets a 22dp column and any other marker gets 30dp, so the item text
            // lines up among items that share a marker kind.
            Text(block.marker, style = Ios.body, color = Paper.inkSecondary,
                modifier = Modifier.width(if (block.marker == "•") 22.dp else 30.dp))
            Text(strip(block.text), style = Ios.body, color = Paper.ink)
        }
        is Block.Quote -> Row(
            modifier.fillMaxWidth().padding(bottom = 12.dp)
                .clip(RoundedCornerShape(Ios.cornerSmall))
                .background(Paper.card),
        ) {
            // The accent bar fills the quote row's height, so it runs the length of the quoted
            // text.
            Box(Modifier.width(4.dp).fillMaxHeight().background(Paper.accent))
            Text(strip(block.text), style = Ios.body, color = Paper.ink, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(14.dp))
        }
        is Block.Code -> Box(
            modifier.fillMaxWidth().padding(bottom = 12.dp)
                .clip(RoundedCornerShape(Ios.cornerSmall))
                .background(Paper.card)
                .horizontalScroll(rememberScrollState()),
        ) {
            // Code text is shown unstripped, unlike every other block, and the box scrolls
            // sideways so long lines are not wrapped.
            Text(block.text, style = Ios.mono, color = Paper.inkCode,
                modifier = Modifier.padding(14.dp))
        }
        is Block.Table -> TableView(block, modifier)
        is Block.Figure -> FigureView(block, modifier)
        is Block.Locked -> LockedView(modifier)
    }
}
