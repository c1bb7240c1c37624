/*
 * Turns a row index into a lazy-list key from that Stage.
 */
package com.talvavex.vectrexmastery

private class ChapterNavKeyOf(
    private val key: (Stage) -> Any,
    private val items: List<Stage>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
