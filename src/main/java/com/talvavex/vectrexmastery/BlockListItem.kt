/*
 * Draws the block at a caller-supplied index of a section as a lazy-list item, padded horizontally
 * by side on both edges.
 */
package com.talvavex.vectrexmastery

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class BlockListItem(private val sec: Book.Section, private val side: Dp) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        BlockView(sec.blocks[index], Modifier.padding(horizontal = side))
    }
}
