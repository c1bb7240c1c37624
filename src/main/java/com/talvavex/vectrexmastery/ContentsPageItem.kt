/*
 * Shows the book's stages as a contents page in one lazy-list item, passing the pick callback and
 * column count through unchanged.
 */
package com.talvavex.vectrexmastery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class ContentsPageItem(private val book: Book, private val onPick: (Stage) -> Unit, private val cols: Int, private val side: Dp) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Width is filled before padding is applied, so the content spans the list width less side
        // on each edge.
        ContentsPage(book.stages, onPick, cols, 
            Modifier
            .fillMaxWidth()
            .padding(horizontal = side))
    }
}
