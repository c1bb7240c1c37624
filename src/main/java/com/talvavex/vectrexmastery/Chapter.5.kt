package com.talvavex.vectrexmastery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Clickable contents row for a stage: label, title and, if present, the
// two-digit stage number.
@Composable
private fun ContentsEntry(
    stage: Stage,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners; padding
    // comes after, so the padded area is part of the touch target.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Ios.cornerSmall))
            .clickable { onClick() }
            .padding(horizontal = 6.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps titles aligned across rows whatever the label length.
        Text(
            text = stage.label,
            color = Paper.ink,
            style = Ios.mono,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(34.dp),
        )
        // Weight takes the width left over after the label and number, so a long title is cut with
        // an ellipsis instead of pushing the number out.
        Text(
            text = stage.title,
            color = Paper.ink,
            style = Ios.body,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The number column is omitted when the stage has none; "%02d" pads to two digits (7
        // becomes "07", 12 stays "12").
        if (stage.stage != null) {
            Text(
                text = "%02d".format(stage.stage),
                color = Paper.inkSecondary,
                style = Ios.mono,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

// Small status cell with a caption, a value and an optional detail text.
@Composable
private fun CoverStat(label: String, value: String, sub: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = Paper.inkSecondary,
            style = Ios.caption,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = value, color = Paper.ink, style = Ios.mono,
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // An empty detail adds no text at all.
            if (sub.isNotEmpty()) {
                Text(text = sub, color = Paper.inkSecondary, style = Ios.mono, fontSize = 12.sp)
            }
        }
    }
}
