/*
 * Draws one tappable table-of-contents row for the Stage at a given index and highlights it when
 * its id matches the current stage's id. A tap calls onPick with that stage, then sets toc to
 * false.
 */
package com.talvavex.vectrexmastery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class ChapterNavItem(
    private val items: List<Stage>,
    private val current: Stage?,
    private val onPick: (Stage) -> Unit,
    private val toc: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val st = items[index]
        // Ids are compared rather than objects, so a different Stage object with the current id is
        // still highlighted.
        val on = st.id == current?.id
        Row(
            Modifier.fillMaxWidth()
                .clickable { onPick(st); toc.value = false }
                .background(if (on) Ios.fillSecondary else Color.Transparent)
                .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A label of three or more characters takes the row. A label of one or two characters
            // goes to the else branch: it sits in a fixed 44 dp column, followed by the title.
            if (st.label.length > 2) {
                // Long labels are shown on their own, without a title
                Text(
                    st.label,
                    color = if (on) Ios.tint else Ios.label,
                    style = Ios.body,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text(st.label, Modifier.width(44.dp), color = if (on) Ios.tint else Ios.labelSecondary, style = Ios.subheadline, fontWeight = FontWeight.SemiBold)
                // A weight with fill set to false lets the title shrink and ellipsize on one line
                // without taking spare width.
                Text(st.title, color = Ios.label, style = Ios.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false))
            }
            if (st.stage != null) {
                // The spacer takes the leftover width, which pushes the stage number to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // Pads to at least two digits, so 7 shows as "stage 07" and 123 shows in full.
                Text("stage %02d".format(st.stage), color = Ios.labelTertiary, style = Ios.caption)
            }
        }
    }
}
