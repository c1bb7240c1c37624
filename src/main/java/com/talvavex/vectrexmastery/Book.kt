package com.talvavex.vectrexmastery

import android.content.Context

/**
 * The whole course as ONE continuous document: every chapter is loaded and
 * laid out back to back. A flat item list backs the view; [Section]s map item
 * ranges to chapters.
 */
class Book(
    val stages: List<Stage>,
    val sections: List<Section>,
) {
    data class Section(
        val stage: Stage,
        val blocks: List<Block>,
        val firstItem: Int,   // first item index of this chapter
        val itemCount: Int,   // one item for the chapter plus one per block
    )

    /** Total item count across the whole book. */
    val itemCount = sections.last().let { it.firstItem + it.itemCount }

    /** The section that contains a given item index. */
    fun sectionAt(index: Int): Section {
        var lo = 0; var hi = sections.size - 1
        while (lo < hi) {
            // Rounding mid up lets lo = mid always advance; rounding down would loop forever once
            // hi = lo + 1. The loop ends on the last section whose firstItem is at most index.
            val mid = (lo + hi + 1) / 2
            if (sections[mid].firstItem <= index) lo = mid else hi = mid - 1
        }
        return sections[lo]
    }

    /** First item index of a stage's section. */
    fun firstItem(stage: Stage): Int =
        sections.first { it.stage.id == stage.id }.firstItem

    companion object {
        fun load(context: Context, stages: List<Stage>): Book {
            var index = 0
            val sections = stages.map { stage ->
                val blocks = if (stage.text.isEmpty()) emptyList() else try {
                    parseMarkdown(Stages.chapterText(context, stage))
                } catch (t: Throwable) {
                    listOf(Block.Locked)
                }
                // one item for the chapter, plus one item per block
                val count = if (stage.text.isEmpty()) 1 else 1 + blocks.size
                val section = Section(stage, blocks, index, count)
                index += count
                section
            }
            return Book(stages, sections)
        }
    }
}
