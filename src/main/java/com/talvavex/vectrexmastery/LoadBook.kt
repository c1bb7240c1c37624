package com.talvavex.vectrexmastery

import android.content.Context

/** Loads the stages and the book built from them. */
suspend fun loadBook(context: Context): Book =
    Book.load(context, Stages.load(context))
