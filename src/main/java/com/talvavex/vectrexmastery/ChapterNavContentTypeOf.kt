/*
 * Turns a row index into that Stage's content type via the given function.
 */
package com.talvavex.vectrexmastery

private class ChapterNavContentTypeOf(
    private val contentType: (Stage) -> Any?,
    private val items: List<Stage>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
