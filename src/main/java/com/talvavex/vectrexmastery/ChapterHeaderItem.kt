package com.talvavex.vectrexmastery

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class ChapterHeaderItem(private val stage: Stage, private val statusTop: Dp, private val side: Dp) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Keep the header clear of the status bar, with at least 24dp above it
        val top = maxOf(statusTop, 24.dp) + 8.dp
        // Example: statusTop 0dp gives 24 + 8 = 32dp of top padding, and statusTop 40dp gives
        // 48dp. Bottom stays 0 so the following content sits directly under the header.
        ChapterHeader(stage, Modifier.padding(start = side, top = top, end = side, bottom = 0.dp))
    }
}
