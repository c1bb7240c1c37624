/*
 * Turns chapter markdown into a flat list of typed blocks and draws the book reader from them: the
 * cover, the contents, chapter headers and each block in its own layout. parseMarkdown scans the
 * text line by line into Block values, and BlockView dispatches each block to a text, code, quote,
 * table, figure or locked-chapter layout. BookPane walks the book's sections into one LazyColumn
 * whose scroll position lives in the caller's LazyListState. In that list the cover and contents
 * sections become a single item each, and every other section becomes a header item followed by
 * one item per block. Tables size their columns from the longest marker-free text per column, and
 * LightStatusBar sets the status-bar icon colour as a side effect after composition.
 */
package com.talvavex.vectrexmastery

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlin.math.min

/**
 * Block kinds are tested in a fixed order, so a line is read as the first kind it fits: an
 * indented line becomes code before it can be a heading, and a line that fits nothing joins the
 * running paragraph. For example, "Hello" then "world", a blank line, then "- item" gives
 * Para("Hello world") and Bullet("item").
 */
fun parseMarkdown(md: String): List<Block> {
    // Blocks in document order; every branch flushes the pending paragraph before adding its own
    // block, so text never moves past a block that followed it.
    val out = mutableListOf<Block>()
    // Holds consecutive plain lines until a blank line or another block ends the paragraph.
    val para = StringBuilder()

    // Emits the collected paragraph text, if any, and starts a new one
    fun flush() {
        if (para.isNotBlank()) out += Block.Para(para.toString().trim())
        para.clear()
    }

    // lines() splits on \n, \r\n and \r, so Windows line endings do not leave stray carriage
    // returns in the text.
    val lines = md.lines()
    var i = 0
    // Multi-line branches advance i themselves; the single increment at the end of the loop then
    // moves past the last line they used.
    while (i < lines.size) {
        val line = lines[i]
        when {
            // Text after the opening fence, such as a language name, is dropped, and the fence
            // line itself never reaches the code.
            line.startsWith("```") -> {
                flush()
                val code = StringBuilder()
                // Skips the opening fence; the loop below stops on the closing fence, which the
                // outer increment then skips. Without a closing fence the block runs to the end of
                // the text.
                i++
                while (i < lines.size && !lines[i].startsWith("```")) {
                    // Lines are kept verbatim, with their indentation, and the trailing newline is
                    // trimmed once the block ends.
                    code.append(lines[i]).append('\n')
                    i++
                }
                out += Block.Code(code.toString().trimEnd())
            }
            // Indented code only starts outside of a paragraph
            line.startsWith("    ") && para.isBlank() -> {
                // The branch only fires when no paragraph is pending, so an indented line right
                // after paragraph text joins that paragraph. Blank lines inside the run stay in
                // the code, and trailing ones are cut by trimEnd.
                flush()
                val code = StringBuilder()
                // removePrefix strips exactly four spaces, so deeper indentation survives: "
                // x" becomes "  x".
                while (i < lines.size && (lines[i].startsWith("    ") || lines[i].isBlank())) {
                    code.append(lines[i].removePrefix("    ")).append('\n')
                    i++
                }
                out += Block.Code(code.toString().trimEnd())
                // step back so the outer increment lands on the first non-code line
                i--
            }
            // The whole trimmed line must be one image link such as "![Cap](img/f.png)"; an image
            // with text before or after it on the same line stays paragraph text.
            Regex("^!\\[[^\\]]*\\]\\([^)]*\\)$").matches(line.trim()) -> {
                flush()
                // The second regex captures the caption and path; the !! cannot fail because the
                // same shape was just matched.
                val m = Regex("^!\\[([^\\]]*)\\]\\(([^)]*)\\)$").find(line.trim())!!
                out += Block.Figure(m.groupValues[1], m.groupValues[2])
            }
            line.startsWith("#") -> {
                flush()
                // The level is the count of leading '#', so "### Timing" gives level 3 with text
                // "Timing". A line like "#tag" with no space still counts as a level-1 heading.
                val level = line.takeWhile { it == '#' }.length
                out += Block.Heading(level, line.trimStart('#').trim())
            }
            // Each bullet is a single line; a wrapped continuation line becomes paragraph text
            // instead.
            line.startsWith("- ") || line.startsWith("* ") -> {
                flush()
                out += Block.Bullet(line.substring(2).trim())
            }
            // Only one- or two-digit numbers count, so "12. Load" gives marker "12." and text
            // "Load", while "123. x" falls through to a paragraph.
            Regex("^\\d{1,2}\\. .*").matches(line) -> {
                flush()
                out += Block.Bullet(line.substringAfter(". ").trim(), line.substringBefore(". ") + ".")
            }
            // A quote covers one line, so consecutive "> " lines become separate Quote blocks.
            line.startsWith("> ") -> {
                flush()
                out += Block.Quote(line.substring(2).trim())
            }
            // The first row must start with '|' in column zero, but later rows may be indented,
            // because the inner loop tests the line after trimStart.
            line.startsWith("|") -> {
                flush()
                val rows = mutableListOf<List<String>>()
                // Consumes every following pipe row; the i-- below hands the first non-table line
                // back to the outer loop.
                while (i < lines.size && lines[i].trimStart().startsWith("|")) {
                    // Leading and trailing pipes are removed before splitting, so "| a | b |"
                    // gives ["a", "b"]. Rows may differ in cell count, and the renderers pad short
                    // rows with "".
                    val cells = lines[i].trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }
                    // skip the separator row (e.g. |---|:---:|)
                    if (!cells.all { Regex("^:?-{2,}:?$").matches(it) }) rows += cells
                    i++
                }
                // Without this step back, the outer i++ would skip the first line after the table.
                i--
                if (rows.isNotEmpty()) out += Block.Table(rows.first(), rows.drop(1))
            }
            // A blank line only ends the current paragraph; it never makes a block of its own.
            line.isBlank() -> flush()
            else -> {
                // Joins wrapped paragraph lines with a single space, since each line was trimmed.
                if (para.isNotEmpty()) para.append(' ')
                para.append(line.trim())
            }
        }
        i++
    }
    // Emits a paragraph still open at the end of the text.
    flush()
    return out
}

// Removes bold, inline code and italic markers
private fun strip(s: String): String =
    s.replace(Regex("\\*\\*(.+?)\\*\\*"), "$1")
        .replace(Regex("`(.+?)`"), "$1")
        .replace(Regex("\\*(.+?)\\*"), "$1")

// Draws one block of chapter content, choosing the layout from the block's kind.
@Composable
fun BlockView(block: Block, modifier: Modifier = Modifier) {
    // Headings, paragraphs, bullets and quotes go through strip, so bold, italic and inline-code
    // markers never show. Code text is drawn as written.
    when (block) {
        is Block.Heading -> Text(
            strip(block.text),
            style = if (block.level <= 1) Ios.title2 else Ios.title3,
            color = Paper.ink,
            modifier = modifier.padding(top = if (block.level <= 1) 4.dp else 18.dp, bottom = 8.dp),
        )
        is Block.Para -> Text(strip(block.text), style = Ios.body, color = Paper.ink,
            modifier = modifier.padding(bottom = 12.dp))
        is Block.Bullet -> Row(modifier.padding(start = 4.dp, bottom = 8.dp)) {
            // A numbered marker such as "12." needs more room than a bullet sign, so it gets 30dp
            // against 22dp, and the item texts line up within each kind.
            Text(block.marker, style = Ios.body, color = Paper.inkSecondary,
                modifier = Modifier.width(if (block.marker == "•") 22.dp else 30.dp))
            Text(strip(block.text), style = Ios.body, color = Paper.ink)
        }
        is Block.Quote -> Row(
            modifier.fillMaxWidth().padding(bottom = 12.dp)
                .clip(RoundedCornerShape(Ios.cornerSmall))
                .background(Paper.card),
        ) {
            // The accent bar fills the row's height, which the quote text sets, so the bar grows
            // with the quote's wrapped lines.
            Box(Modifier.width(4.dp).fillMaxHeight().background(Paper.accent))
            // The text is padded inside the clipped card, so it keeps clear of the rounded corners
            // and the accent bar.
            Text(strip(block.text), style = Ios.body, color = Paper.ink, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(14.dp))
        }
        is Block.Code -> Box(
            modifier.fillMaxWidth().padding(bottom = 12.dp)
                .clip(RoundedCornerShape(Ios.cornerSmall))
                .background(Paper.card)
                .horizontalScroll(rememberScrollState()),
        ) {
            // The box scrolls sideways, so long code lines keep their layout instead of wrapping.
            Text(block.text, style = Ios.mono, color = Paper.inkCode,
                modifier = Modifier.padding(14.dp))
        }
        is Block.Table -> TableView(block, modifier)
        is Block.Figure -> FigureView(block, modifier)
        is Block.Locked -> LockedView(modifier)
    }
}

/**
 * Draws the title page: the cover picture scaled to fit its area, with the title text placed
 * beside it on wide windows or below it on narrow ones.
 */
@Composable
fun CoverPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The asset is decoded once and kept across recompositions by remember, so scrolling back to
    // the cover does not decode it again.
    val bitmap = remember { context.assets.open("cover.jpg").use { BitmapFactory.decodeStream(it) }.asImageBitmap() }

    // The page paints behind the system bars, so the status-bar height is added at the top and the
    // navigation-bar height is folded into the text's bottom lift.
    val sysTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val sysBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // One drawing lambda serves both layouts, which differ only in the modifier that sizes it.
    val drawing: @Composable (Modifier) -> Unit = { mod ->
        // Scale the whole picture to fit its area, centred, and multiply it onto the paper.
        Canvas(mod, onDraw = remember(bitmap) {
            {
                // Fit scale: for a 400x600 area and an 800x1000 bitmap, s = min(0.5, 0.6) = 0.5,
                // giving a 400x500 picture with 0 left offset and 50 px top offset.
                val s = min(size.width / bitmap.width, size.height / bitmap.height)
                val drawW = (bitmap.width * s).toInt()
                val drawH = (bitmap.height * s).toInt()
                // Half of the spare width and height on each side centres the picture within the
                // area.
                val left = (size.width - drawW) / 2f
                // The Multiply blend lets the page colour show through light parts of the picture,
                // so its background takes on the paper tone.
                drawImage(bitmap, dstOffset = IntOffset(left.toInt(), ((size.height - drawH) / 2f).toInt()), dstSize = IntSize(drawW, drawH), blendMode = BlendMode.Multiply)
            }
        })
    }

    BoxWithConstraints(modifier = modifier.background(Paper.page).padding(top = sysTop)) {
        // maxWidth comes from the constraints BoxWithConstraints measures, so the layout follows
        // the window's size rather than the device type.
        if (maxWidth >= 600.dp) {
            // Wide window/tablet: picture on the left, big text on the right.
            Row(Modifier.fillMaxSize()) {
                // Weights 0.9 and 1.1 split the row 45% for the picture and 55% for the text.
                drawing(Modifier.weight(0.9f).fillMaxHeight().padding(start = 28.dp, top = 24.dp, end = 12.dp, bottom = 40.dp))
                Column(Modifier.weight(1.1f).fillMaxHeight().padding(start = 12.dp, end = 40.dp, top = 24.dp)) {
                    // The lift keeps the detail lines above the navigation bar plus a fixed
                    // margin.
                    CoverText(sizeBook = 44, lift = 72.dp + sysBottom)
                }
            }
        } else {
            // Narrow window / phone: picture on top, text below.
            Column(Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
                // The picture takes 45% of the height below the status bar and the text takes the
                // rest.
                drawing(Modifier.fillMaxWidth().weight(0.9f).padding(top = 8.dp, bottom = 8.dp))
                Column(Modifier.fillMaxWidth().weight(1.1f)) {
                    CoverText(sizeBook = 36, lift = 80.dp + sysBottom)
                }
            }
        }
    }
}

/**
 * Two weighted spacers share the free height equally: the first centres the title lines in the
 * upper part, and the second pushes the detail lines down to the bottom padding.
 */
@Composable private fun ColumnScope.CoverText(sizeBook: Int, lift: Dp) = Column(Modifier.fillMaxSize().padding(bottom = lift)) {
    Spacer(Modifier.weight(1f))
    Text(
        text = "VECTREX",
        color = Paper.wine,
        fontSize = sizeBook.sp,
        fontWeight = FontWeight.Black,
        fontFamily = LocalFonts.current.bookSans,
        letterSpacing = 1.sp,
    )
    // The line height is 1.12 times the font size, so at 36 it is 40.32sp, which keeps wrapped
    // title lines close.
    Text(
        text = i18n("cover_mastery"),
        color = Paper.wine,
        lineHeight = (sizeBook * 1.12f).sp,
        fontSize = sizeBook.sp,
        fontWeight = FontWeight.Black,
        fontFamily = LocalFonts.current.bookSans,
    )
    Spacer(Modifier.weight(1f))
    // wrapContentWidth makes the column only as wide as its longest line, and End alignment lines
    // the shorter lines up on their right edges.
    Column(Modifier.padding(top = 8.dp, bottom = 8.dp).wrapContentWidth(), horizontalAlignment = Alignment.End) {
        val detail = LocalFonts.current.bookSerif
        Text(i18n("cover_pub"), color = Paper.inkSoft, fontFamily = detail, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        Text(i18n("cover_year"), color = Paper.inkSoft, fontFamily = detail, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        Text(i18n("cover_by"), color = Paper.inkSoft, fontFamily = detail, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }
}

// Cover title block, author line and the two columns of statistics.
@Composable
private fun ColumnScope.CoverTitleBlock(titleSize: Int, bottomPadding: Dp) {
    // Small tracked caption above the serif title.
    Text(
        "VECTOR HARDWARE  ·  GAME DEVELOPMENT",
        color = Paper.inkSecondary, letterSpacing = 2.sp, style = Ios.caption
    )
    // The line height is the title size plus 4sp, so a wrapped title keeps tight but readable
    // spacing.
    Text(
        "Vectrex Mastery",
        color = Paper.ink,
        fontSize = titleSize.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        lineHeight = (titleSize + 4).sp,
        modifier = Modifier.padding(top = 10.dp)
    )
    Text(
        "From an empty folder to a cartridge you can sell — C and 6809 assembly, " +
            "with every number in the text measured against a ROM that really ran.",
        color = Paper.ink, fontSize = 17.sp, lineHeight = 24.sp,
        fontFamily = FontFamily.Serif,
        modifier = Modifier.padding(top = 12.dp, end = 12.dp)
    )
    Text(
        "Alex Marlow",
        color = Paper.inkSecondary, fontSize = 15.sp,
        fontFamily = FontFamily.Serif,
        modifier = Modifier.padding(top = 12.dp)
    )

    // The weighted spacer takes all free height, pushing the divider and statistics to the bottom
    // of the parent column.
    Spacer(Modifier.weight(1f))

    // Divider line, then the statistics in two columns
    Box(Modifier.fillMaxWidth().height(1.dp).background(Paper.card))
    // Two equal-weight columns of two statistics each, with the caller's bottom padding below
    // them.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CoverStat("CHAPTERS", "40", " + 7 appendices")
            CoverStat("CYCLES PER FRAME", "30,000", "")
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CoverStat("WORDS", "46,167", "")
            CoverStat("RUNNABLE HERE", "15", " stages + 2 demos")
        }
    }
}

// Contents screen: title, intro text, then each part's stages laid out in rows of `columns`.
@Composable
fun ContentsPage(
    stages: List<Stage>,
    onPick: (Stage) -> Unit,
    columns: Int,
    modifier: Modifier = Modifier,
) {
    // The top padding is the larger of the status-bar height and 24dp, plus 8dp: a 24dp or smaller
    // bar gives 32dp, and a 40dp bar gives 48dp.
    val inset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Stages keyed by label, so each part can list its own in its order.
    val labels = remember(stages) { stages.associateBy { it.label } }

    // The list is built from Parts.all, with the stages list used only for lookup, so a stage
    // appears under every part that names its label and nowhere else.
    Column(
        modifier = modifier.padding(top = maxOf(inset, 24.dp) + 8.dp, bottom = 48.dp),
    ) {
        Text("Contents", color = Paper.ink, style = Ios.largeTitle)
        Text(
            "Forty chapters in seven parts, and seven appendices. " +
                "Every chapter runs beside its own stage of Vector Siege.",
            color = Paper.inkSecondary, style = Ios.subheadline,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )

        Parts.all.forEach { part ->
            Column(modifier = Modifier.padding(top = 18.dp, bottom = 4.dp)) {
                Text(part.title.uppercase(), color = Paper.accent,
                    style = Ios.caption, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.6.sp)
                Box(Modifier.fillMaxWidth().padding(top = 6.dp).height(1.dp)
                    .background(Paper.card))
            }
            // Labels with no matching stage are dropped quietly; if two stages share a label,
            // associateBy keeps the last one.
            val partStages = part.labels.mapNotNull { labels[it] }
            // chunked needs columns of at least 1. Five stages in two columns give rows of 2, 2
            // and 1.
            partStages.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { stage ->
                        ContentsEntry(stage, Modifier.weight(1f)) { onPick(stage) }
                    }
                    // Fills short rows with empty weighted cells, so a lone last entry keeps the
                    // same width as the entries above it.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// Clickable contents row for a stage: label, title and, if present, the
// two-digit stage number.
@Composable
private fun ContentsEntry(
    stage: Stage,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before clickable, so the press ripple has rounded corners, and the padding
    // after it keeps the whole padded area tappable.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Ios.cornerSmall))
            .clickable { onClick() }
            .padding(horizontal = 6.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has a fixed width, so titles in every row start at the same x.
        Text(
            text = stage.label,
            color = Paper.ink,
            style = Ios.mono,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(34.dp),
        )
        // Titles are cut to one line with an ellipsis, so every entry in a row keeps the same
        // height.
        Text(
            text = stage.title,
            color = Paper.ink,
            style = Ios.body,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (stage.stage != null) {
            // Zero-pads the stage number to two digits: 5 shows as "05".
            Text(
                text = "%02d".format(stage.stage),
                color = Paper.inkSecondary,
                style = Ios.mono,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

// Small status cell with a caption, a value and an optional detail text.
@Composable
private fun CoverStat(label: String, value: String, sub: String) {
    // Caption on top, then the value with its optional detail beside it.
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = Paper.inkSecondary,
            style = Ios.caption,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
        )
        // Bottom alignment puts the smaller detail text on the same bottom line as the larger
        // value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = value, color = Paper.ink, style = Ios.mono,
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // An empty detail string adds no text, so the value stands alone.
            if (sub.isNotEmpty()) {
                Text(text = sub, color = Paper.inkSecondary, style = Ios.mono, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The "book" reader: a light book page rendered from the content model. The list body
 * is flush to the top and reads edge-to-edge behind the status bar; the scrim keeps the
 * status-bar icons legible over scrolled text.
 */
@Composable
fun BookPane(book: Book, state: LazyListState, onPick: (Stage) -> Unit, modifier: Modifier = Modifier) {
    // Dark status-bar icons over the light book page.
    LightStatusBar(true)
    // Insets are read here because the page draws behind both bars, and the list and headers must
    // add this space themselves.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // The scrim is added after the page, so it draws on top of the scrolled list.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Paper.page)) {
            // Text width is capped at 720dp and centred by equal side padding, never less than
            // 20dp: a 1000dp window gives (1000 - 720) / 2 = 140dp, and a 360dp window gives 20dp.
            val maxContent = 720.dp
            val hPad = maxOf(20.dp, (maxWidth - maxContent) / 2)
            // Table of contents uses two columns from 600dp.
            val listCols = if (maxWidth < 600.dp) 1 else 2
            // The bottom padding lets the last block scroll clear of the navigation bar with 96dp
            // to spare.
            LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(bottom = 96.dp + navBottom)) {
                // Item keys must be unique within the LazyColumn, so section ids must differ from
                // each other and from "cover" and "toc".
                for (sec in book.sections) {
                    val st = sec.stage
                    when (st.id) {
                        "cover" -> {
                            // No header -- just the hero, flush to the top.
                            item(key = "cover") { CoverPageItem(this@BoxWithConstraints)(this) }
                            // continue skips the block items, so the cover section shows only its
                            // single item.
                            continue
                        }
                        "toc" -> {
                            item(key = "toc") { ContentsPageItem(book, onPick, listCols, hPad)(this) }
                            continue
                        }
                        else -> {
                            // Other sections get a header item keyed by the stage id, followed by
                            // their blocks.
                            item(key = st.id) { ChapterHeaderItem(st, statusTop, hPad)(this) }
                        }
                    }
                    // Each block is keyed by section id and index, e.g. "ch05#3", so the list
                    // keeps item identity while scrolling.
                    items(sec.blocks.size, key = { "${st.id}#$it" }) { i -> BlockListItem(sec, hPad)(this, i) }
                }
            }
        }

        // Status-bar legibility scrim drawn over the bar area.
        StatusBarScrim()
    }
}

/**
 * Heading above each chapter: the book title, a subtitle from the stage's label and number, and
 * the chapter title in the accent colour.
 */
@Composable
fun ChapterHeader(st: Stage, modifier: Modifier = Modifier) {
    // Book title, the chapter or appendix label with an optional stage number, and the chapter title.
    Column(
        modifier.padding(bottom = 16.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        // Book title in the large-title style.
        Text("Vectrex Mastery", color = Paper.ink, style = Ios.largeTitle)
        // A label starting with a letter marks an appendix: "A" gives "Appendix A" and "05" gives
        // "Chapter 05". The label must not be empty, since first() throws on an empty string.
        val prefix = if (st.label.first().isLetter()) "Appendix " else "Chapter "
        // With a stage number 5, the line reads "Chapter 05  ·  Stage 05"; with none, the suffix
        // is left off.
        val sub = prefix + st.label + (st.stage?.let { "  \u00b7  Stage %02d".format(it) } ?: "")
        Text(sub, color = Paper.inkSecondary, style = Ios.subheadline, modifier = Modifier.padding(top = 2.dp))
        Text(st.title, color = Paper.accent, style = Ios.headline, modifier = Modifier.padding(top = 6.dp))
    }
}

/** A chapter this demo doesn’t carry, with a link to the Digital Edition. */
@Composable
private fun LockedView(modifier: Modifier = Modifier) {
    // The context is kept for the button's click, which launches an ACTION_VIEW intent for the web
    // page.
    val ctx = LocalContext.current
    // Modifier order matters: the outer padding spaces the card from its neighbours, the clip and
    // background form the card, and the last padding insets the text inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 24.dp)
            .clip(RoundedCornerShape(Ios.corner))
            .background(Paper.card)
            .padding(22.dp),
    ) {
        Text("IN THE DIGITAL EDITION", color = Paper.accent, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp, style = Ios.caption)
        Text(
            "This demo carries the cover, the contents and chapter 05, with every stage of Vector Siege playable beside them. " +
                "The full text of this chapter — and the other forty-six — is in the Digital Edition of Vectrex Mastery.",
            color = Paper.ink, style = Ios.body, modifier = Modifier.padding(top = 10.dp)
        )
        // The button is built from a clipped, coloured Box with clickable, and its padding after
        // clickable makes the whole pill tappable.
        Box(
            modifier = Modifier
                .padding(top = 16.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Paper.accent)
                .clickable { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://bookshop.example/digital-edition/"))) }
                .padding(horizontal = 18.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("Get the Digital Edition", color = Paper.page, style = Ios.headline)
        }
        Text("bookshop.example/digital-edition", color = Paper.inkSecondary, style = Ios.caption, modifier = Modifier.padding(top = 10.dp))
    }
}

/** A chapter figure: the actual image from the asset bundle, when present. */
@Composable
private fun FigureView(figure: Block.Figure, modifier: Modifier = Modifier) {
    // Draws a figure block: the bundled image when it loads, with the caption centred below it.
    val ctx = LocalContext.current
    // Decoding is remembered per path, so a figure's asset is read once for as long as it stays
    // composed.
    val bmp = remember(figure.path) {
        runCatching {
            // Only the file name is used: "img/ch05/fig1.png" loads "figures/fig1.png". A missing
            // or unreadable asset is caught, and bmp becomes null.
            ctx.assets.open("figures/" + figure.path.substringAfterLast('/'))
                .use { BitmapFactory.decodeStream(it) }
        }.getOrNull()?.asImageBitmap()
    }
    // Images are capped at 480dp wide and centred, so on wide pages they do not stretch across the
    // whole text column.
    Column(modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = figure.caption,
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().clip(RoundedCornerShape(Ios.cornerSmall)),
                contentScale = ContentScale.FillWidth,
            )
        }
        // With no image, the caption gains a "Figure · " prefix, so it still reads as a figure.
        Text(
            (if (bmp == null) "Figure · " else "") + figure.caption,
            color = Paper.inkSecondary, fontSize = 12.sp, fontStyle = FontStyle.Italic,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp), style = Ios.caption
        )
    }
}

/**
 * Draws a table block: up to three columns share the width, and four or more get widths sized to
 * their content inside a sideways scroll.
 */
@Composable
private fun TableView(table: Block.Table, modifier: Modifier = Modifier) {
    // The header fixes the column count; extra body cells are ignored, and missing ones are drawn
    // as "".
    val cols = table.header.size
    // left-align text cells; keep numeric / short-code cells centred under wide tables
    val numRe = Regex("^[~≈<>≤≥+\\-]?[0-9][0-9,.'’%×/–\\- ]*( ?[A-Za-z%]{1,2})?$")
    // 4+ columns can't share one screen width: give each column a content-sized width and scroll.
    val wide = cols > 3
    // Longest text (visible chars of markup) per column drives adaptive widths.
    val longest = (0 until cols).map { c ->
        val all = listOf(table.header[c]) + table.rows.map { it.getOrElse(c) { "" } }
        // Lengths are measured after strip, so markup does not widen a column, and they are
        // clamped to 6..36 characters.
        all.maxOf { strip(it).length }.coerceIn(6, 36)
    }
    // Fixed width is seven dp per character, clamped to 72..240dp: 6 chars gives 42, raised to
    // 72dp; 20 gives 140dp; 36 gives 252, cut to 240dp. The remember key compares the longest
    // lists by value, so the lambda survives recomposition while the widths stay the same.
    val cellMod: (Int) -> Modifier = remember(wide, longest) {
        { c -> if (wide) Modifier.width((longest[c] * 7).dp.coerceIn(72.dp, 240.dp)) else Modifier }
    }
    // The same grid is placed in either a scrolling or a plain box below, so both paths share one
    // layout.
    val grid: @Composable () -> Unit = {
        Column(
            // wide: size the block to its content so the bottom hairline spans every column
            // (a fillMax divider sits only under the visible viewport while scrolling)
            modifier = if (wide) Modifier.width(IntrinsicSize.Max) else Modifier.fillMaxWidth()
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                for (c in 0 until cols) {
                    TableCell(numRe, wide, cellMod, longest, table.header[c].uppercase(), c, true)
                }
            }
            // The heavier rule under the header separates it from the body rows.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Paper.ink.copy(alpha = 0.35f)))
            // Body rows are separated by light rules, and none is drawn after the last row.
            for ((ri, row) in table.rows.withIndex()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    for (c in 0 until cols) {
                        TableCell(numRe, wide, cellMod, longest, row.getOrElse(c) { "" }, c, false)
                    }
                }
                if (ri < table.rows.size - 1) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Paper.card))
                }
            }
        }
    }
    // Only wide tables scroll sideways; narrow ones share the page width by weight.
    if (wide) {
        Box(
            modifier.fillMaxWidth().padding(bottom = 14.dp).horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) { grid() }
    } else {
        Box(
            modifier.fillMaxWidth().padding(bottom = 14.dp),
            contentAlignment = Alignment.TopStart
        ) { grid() }
    }
}

/**
 * Draws one table cell and, after every column but the last, a one-dp vertical rule.
 */
@Composable
private fun RowScope.TableCell(
    numRe: Regex, wide: Boolean, cellMod: (Int) -> Modifier, longest: List<Int>,
    text: String, c: Int, header: Boolean
) {
    // Only the trimmed text is tested for numeric look; the original text is what gets drawn.
    val bare = text.trim()
    // Centring only applies to wide tables: for cells that look numeric, such as "30,000" or "~2
    // ms", and for whole columns whose longest text is at most seven characters.
    val center = wide && (bare.matches(numRe) || longest[c] <= 7)
    if (wide) {
        // numeric and short-code cells centred, text cells left-aligned
        Box(
            cellMod(c).padding(horizontal = 6.dp, vertical = 8.dp),
            // align header labels and cell values to the bottom so wrapping
            // lines share one base -> edges read straight
            contentAlignment = if (center) Alignment.BottomCenter else Alignment.BottomStart
        ) {
            Text(
                buildInline(text, if (header) Paper.ink else Paper.body, Fonts.geist, Fonts.jetBrains, fontSize = 14.sp),
                textAlign = if (center) TextAlign.Center else TextAlign.Start
            )
        }
    } else {
        // weighted cell: columns share the row width evenly
        Row(Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 8.dp)) {
            Text(buildInline(text, if (header) Paper.ink else Paper.body, Fonts.geist, Fonts.jetBrains, fontSize = 14.sp))
        }
    }
    // longest has one entry per column, so this test leaves out the rule after the last column.
    if (c + 1 < longest.size) {
        Box(
            (if (wide) Modifier else Modifier.fillMaxHeight())
                .width(1.dp).background(if (header) Paper.ink.copy(alpha = 0.35f) else Paper.card)
        )
    }
}

/**
 * Body cells that look numeric align to the end, cells fully wrapped in backticks use the
 * monospace style, and headers use the small caption style. Width comes either from the given
 * fixed-width function or from the column's weight.
 */
@Composable
private fun RowScope.TableViewCell(
    numericPattern: Regex, isFixed: Boolean, widthFor: (Int) -> Modifier, weights: List<Int>,
    raw: String, column: Int, isHeader: Boolean
) {
    // Right-align numeric-looking body cells; headers and labels stay left-aligned.
    val numeric = !isHeader && numericPattern.matches(raw)
    // A cell wrapped in backticks is shown as code.
    val isCode = raw.startsWith("`") && raw.endsWith("`") && raw.length > 2
    // Markers are removed before drawing, so a code cell shows its text without the backticks.
    val text = strip(raw)
    // Headers never count as numeric, so they stay start-aligned even above a numeric column.
    val cellAlign = if (numeric) TextAlign.End else TextAlign.Start
    Text(
        text = text,
        modifier = (if (isFixed) widthFor(column) else Modifier.weight(weights[column].toFloat())).padding(horizontal = 6.dp, vertical = if (isHeader) 6.dp else 8.dp),
        style = if (isHeader) Ios.caption else if (isCode) Ios.mono else Ios.body,
        color = if (isHeader) Paper.inkSecondary else if (isCode) Paper.inkCode else Paper.ink,
        fontSize = if (isHeader) 11.sp else 15.sp,
        fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
        letterSpacing = if (isHeader) 1.sp else 0.sp,
        lineHeight = if (isHeader) 14.sp else 21.sp,
        textAlign = cellAlign)
}

/**
 * Paints a band the height of the status bar across the top of the enclosing box.
 */
@Composable
private fun BoxScope.StatusBarScrim() {
    // A translucent band behind the status bar so scrolled content doesn't show
    // underneath the system icons.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // At 94% opacity the band is nearly the page colour; when there is no status bar, its height
    // is zero and nothing shows.
    Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(top).background(Paper.page.copy(alpha = 0.94f)))
}

/**
 * Sets whether the status bar uses dark icons (for a light background), independent
 * of the device theme.
 */
@Composable
fun LightStatusBar(light: Boolean) {
    // Sets the status-bar icon shade on the hosting window after composition.
    val view = LocalView.current
    // Skipped in edit-mode previews, where the view has no real activity window.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the setting is applied again
        // whenever this call recomposes.
        SideEffect {
            (view.context as? Activity)?.window?.let {
                // If the view's context is not itself an Activity, the cast yields null and the
                // call does nothing.
                WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars = light
            }
        }
    }
}
