/*
 * Checks parseMarkdown's block rules, how stages load and how the book maps list items to
 * sections, that the parts cover each label, and how BlockView lays out tables and figures in a
 * bare compose host. Because that host's activity is not in the manifest, the compose rule runs
 * inside a chain whose outer rule registers it with the shadow package manager first.
 */
package com.talvavex.vectrexmastery

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Not annotated as a rule itself; it runs only inside the chain, after the activity is
     * registered.
     */
    val rule = createComposeRule()

    // createComposeRule hosts its content in a ComponentActivity, which the app's manifest doesn't declare
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The registration runs when the chain applies this outer rule, before the inner compose
        // rule starts.
        base
    }.around(rule)

    @Test fun parseMarkdownCode() {
        // a fence may hold indented lines; an unclosed one takes in the rest
        assertEquals(listOf(Block.Code("a\n    b"), Block.Para("after")), parseMarkdown("```\na\n    b\n```\nafter"))
        // The fence's language tag is dropped, and with no closing fence every remaining line,
        // blank ones included, becomes code.
        assertEquals(listOf(Block.Code("x\n\ny")), parseMarkdown("```kotlin\nx\n\ny"))
        // indented code keeps its blank lines, drops the trailing ones
        assertEquals(listOf(Block.Code("one\n\ntwo"), Block.Para("text")), parseMarkdown("    one\n\n    two\n\ntext"))
        // inside a paragraph an indented line joins it
        assertEquals(listOf(Block.Para("text more")), parseMarkdown("text\n    more"))
    }

    @Test fun parseMarkdownLines() {
        // A heading needs no space after its hashes; an image forms a figure only on a line of its
        // own; bullets need a space after the dash or star; a one- or two-digit number keeps its
        // marker, but three digits stay text; a quote needs a space after the angle bracket.
        assertEquals(
            listOf(
                Block.Heading(1, "One"), Block.Heading(3, "Three"), Block.Heading(2, "Tight"),
                Block.Figure("Boot screen", "figures/boot.png"), Block.Para("see ![x](y.png) here"),
                Block.Bullet("dash"), Block.Bullet("star"), Block.Para("-x"),
                Block.Bullet("Foo", "12."), Block.Para("123. no"),
                Block.Quote("said"), Block.Para(">bare"),
            ),
            parseMarkdown(
                "# One\n### Three\n##Tight\n![Boot screen](figures/boot.png)\nsee ![x](y.png) here\n\n" +
                    "- dash\n* star\n-x\n\n12. Foo\n123. no\n\n> said\n>bare"
            ),
        )
    }

    @Test fun parseMarkdownTablesAndParagraphs() {
        // The separator row is dropped along with its alignment, the table ends at the first line
        // without pipes, adjacent lines join with a space, and a blank line starts a new
        // paragraph.
        assertEquals(
            listOf(Block.Table(listOf("A", "B"), listOf(listOf("1", "2"))), Block.Para("one two"), Block.Para("three")),
            parseMarkdown("| A | B |\n|---|:---:|\n| 1 | 2 |\none\ntwo\n\nthree"),
        )
    }

    @Test fun bookLoadsSectionsAndFindsThem() {
        val stages = Stages.load(context)
        val book = Book.load(context, stages)
        val (cover, toc, ch04, ch05) = book.sections
        // Each section has a header item plus one item per block. The cover and contents take
        // items 0 and 1; ch04 holds only Locked, so it takes 2 and 3; ch05's header is item 4, and
        // its blocks run up to 4 plus their count.
        assertEquals(listOf(1, 1), listOf(cover.itemCount, toc.itemCount))
        assertEquals(listOf(Block.Locked), ch04.blocks)
        assertEquals(parseMarkdown(Stages.chapterText(context, ch05.stage)), ch05.blocks)
        assertEquals(1 + ch05.blocks.size, ch05.itemCount)
        assertEquals(book.sections.sumOf { it.itemCount }, book.itemCount)
        assertEquals(4, book.firstItem(ch05.stage))
        assertEquals(ch04, book.sectionAt(3))
        assertEquals(ch05, book.sectionAt(4))
        assertEquals(ch05, book.sectionAt(4 + ch05.blocks.size))
        assertEquals(book.sections.last(), book.sectionAt(book.itemCount - 1))
    }

    @Test fun stagesLoadTheIndex() {
        val stages = Stages.load(context)
        // Six stages in index order; the cover has no stage number and an empty chapter text, yet
        // it still has a ROM title.
        assertEquals(listOf("cover", "toc", "ch04", "ch05", "ch06", "appA"), stages.map { it.id })
        assertEquals(Stage("ch05", "05", "Drawing with the beam", "chapters/05.md", "stage03.bin", 3, 3), stages[3])
        assertNull(stages[0].stage)
        assertEquals("Vector Siege", stages[0].romTitle)
        assertEquals("Stage 03", stages[3].romTitle)
        assertEquals("", Stages.chapterText(context, stages[0]))
    }

    @Test fun partsCoverEveryLabelOnce() {
        val labels = Parts.all.flatMap { it.labels }
        // Labels 00 to 39, then A to G: 47 in all, in order, each once.
        assertEquals((0..39).map { "%02d".format(it) } + listOf("A", "B", "C", "D", "E", "F", "G"), labels)
    }

    @Test fun wideTablesScrollAndCentreNumbersNarrowOnesDont() {
        val prose = "a longer description of it"
        rule.setContent {
            Column {
                // The first table is wide, with four columns and a long prose cell; the second is
                // narrow, with two.
                BlockView(Block.Table(listOf("name", "n", "what", "more"), listOf(listOf("x", "1", "42", "y"), listOf("x", "1", prose, "y"))))
                BlockView(Block.Table(listOf("name", "what"), listOf(listOf("x", "17"), listOf("x", "another description"))))
            }
        }
        val left = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left }
        // In the wide table a number is centred, so 42 starts more than 20 right of the prose
        // above it. In the narrow one, 17 starts where the text does, and only the wide table
        // scrolls.
        assertTrue(left("42") > left(prose) + 20)
        assertEquals(left("another description"), left("17"))
        assertEquals(1, rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().size)
    }

    /**
     * An image path that does not exist must still leave the caption on screen.
     */
    @Test fun figureWithoutItsImageShowsItsCaption() {
        rule.setContent { BlockView(Block.Figure("Missing plate", "figures/none.png")) }
        rule.onNodeWithText("Figure · Missing plate").assertExists()
    }
}
