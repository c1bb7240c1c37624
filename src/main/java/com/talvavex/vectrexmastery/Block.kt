package com.talvavex.vectrexmastery

/** One renderable block of a chapter page. */
sealed class Block {
    data class Heading(val level: Int, val text: String) : Block()
    data class Para(val text: String) : Block()
    data class Code(val text: String) : Block()
    data class Quote(val text: String) : Block()
    /**
     * marker is the visible prefix of the item; callers that pass none get a plain bullet.
     */
    data class Bullet(val text: String, val marker: String = "•") : Block()
    data class Table(val header: List<String>, val rows: List<List<String>>) : Block()
    data class Figure(val caption: String, val path: String) : Block()
    /** Shown in place of a chapter whose text could not be loaded. */
    data object Locked : Block()
}
