package com.talvavex.vectrexmastery

/** The parts the course is grouped into. */
object Parts {
    /**
     * Labels are zero-padded, so range(2, 6) gives 02 to 06; numbered parts cover 00 to 39 without
     * gaps or overlap.
     */
    val all: List<Part> = listOf(
        Part("Part 0 · Before the first line", range(0, 1)),
        Part("Part 1 · Foundations", range(2, 6)),
        Part("Part 2 · The beam", range(7, 12)),
        Part("Part 3 · Engine", range(13, 18)),
        Part("Part 4 · Sound", range(19, 21)),
        Part("Part 5 · From technique to game", range(22, 26)),
        Part("Part 6 · Performance and real hardware", range(27, 31)),
        Part("Part 7 · From ROM to product", range(32, 39)),
        Part("Appendices", listOf("A", "B", "C", "D", "E", "F", "G")),
    )

    /** Two-digit stage labels from a to b, inclusive. */
    private fun range(a: Int, b: Int): List<String> = (a..b).map { "%02d".format(it) }
}
