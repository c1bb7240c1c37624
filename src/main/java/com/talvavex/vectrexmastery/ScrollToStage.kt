package com.talvavex.vectrexmastery

import androidx.compose.foundation.lazy.LazyListState

/** Scroll to the first item of a stage. */
suspend fun goToStage(listState: LazyListState, book: Book, stage: Stage) =
    listState.scrollToItem(book.firstItem(stage))
