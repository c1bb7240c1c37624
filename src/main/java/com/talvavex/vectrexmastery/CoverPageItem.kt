/*
 * Shows the cover page as one lazy-list item, stretched to the full available width.
 */
package com.talvavex.vectrexmastery

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class CoverPageItem(private val boxWithConstraintsScope: BoxWithConstraintsScope) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Height comes from the enclosing BoxWithConstraints scope rather than from the item, so
        // the cover is as tall as that box's maximum height.
        CoverPage(Modifier
            .height(boxWithConstraintsScope.maxHeight)
            .fillMaxWidth())
    }
}
