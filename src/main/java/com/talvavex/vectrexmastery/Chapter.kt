package com.talvavex.vectrexmastery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Chapters() {
    val padding = 20.dp

    // -1 hides the table of contents; any other value shows it instead of the current chapter.
    var toc by remember { mutableStateOf(-1) }
    var image by remember { mutableStateOf<String?>(null) }
    var index by remember { mutableStateOf(0) }
    // Clamped on every recomposition, so handlers may leave index out of range; the wheel-mode
    // Next button sets it to md.size and this pulls it back to the last chapter.
    if (index < 0) index = 0
    if (index >= md.size) index = md.size - 1

    // While the table of contents or an image is open, Back closes both instead of leaving the
    // screen.
    BackHandler(enabled = toc != -1 || image != null) { toc = -1; image = null }

    Column() {
        Scaffold() { paddingValues ->
            Column() {
                // The taller gap in wheel mode leaves room for the TopBar drawn over the same Box.
                Spacer(modifier = Modifier.height(if (useWheel()) 60.dp else 16.dp))
                Box {
                    Column {
                        ScrollableContainer { scroller, scrollDrain ->
                            ScrollableContent(scroller, scrollDrain) {
                                if (toc != -1) {
                                    for ((idx, item) in md.withIndex()) {
                                        Text(text = "${idx + 1}. ${item.first}", style = TextStyle(fontSize = 24.sp),
                                            modifier = Modifier.padding(top = 20.dp, start = padding, end = padding)
                                                .fillMaxWidth()
                                                .clickable { toc = -1; index = idx; })
                                    }
                                } else {
                                    val (title, content) = md[index]
                                    // Numbered bullets are counted here, not taken from the source
                                    // digits, so "3." directly after a heading still shows as 1.
                                    var bullet = 1

                                    MdText("# $title", padding, size = 32.sp) { href ->
                                        if (href.startsWith("app://chapter/")) {
                                            val idx = href.replace("app://chapter/", "").toIntOrNull() ?: -1
                                            val idx0 = idx - 1
                                            if (idx0 >= 0 && idx0 < md.size) index = idx0
                                        }
                                    }

                                    for (block in parseMarkdown(content)) when (block) {
                                        is Block.Para   -> MdText(block.t, padding) { href ->
                                            if (href.startsWith("app://chapter/")) {
                                                val idx = href.replace("app://chapter/", "").toIntOrNull() ?: -1
                                                val idx0 = idx - 1
                                                if (idx0 >= 0 && idx0 < md.size) index = idx0
                                            }
                                        }

                                        is Block.Heading -> {
                                            // Each heading restarts numbered-bullet counting.
                                            bullet = 1
                                            MdText(block.t, padding, sizeAdd = if (block.level == 1) 4.sp else 2.sp)
                                        }

                                        is Block.Quote  -> {
                                            MdText(block.t, padding) { href ->
                                                if (href.startsWith("app://chapter/")) {
                                                    val idx = href.replace("app://chapter/", "").toIntOrNull() ?: -1
                                                    val idx0 = idx - 1
                                                    if (idx0 >= 0 && idx0 < md.size) index = idx0
                                                }
                                            }
                                        }
                                        is Block.Bullet -> {
                                            // Only numbered items carry a sym, and only they
                                            // advance the counter.
                                            val sym = if (block.sym == null) "•" else "${bullet++}"
                                            MdText(block.t, padding, sym) { href ->
                                                if (href.startsWith("app://chapter/")) {
                                                    val idx = href.replace("app://chapter/", "").toIntOrNull() ?: -1
                                                    val idx0 = idx - 1
                                                    if (idx0 >= 0 && idx0 < md.size) index = idx0
                                                }
                                            }
                                        }
                                        is Block.Code   -> TextBlock(block.t, padding, Modifier.padding(top = 4.dp))
                                        is Block.Figure -> {
                                            Text(
                                                text = block.cap, style = TextStyle(fontSize = 22.sp),
                                                modifier = Modifier.padding(top = 20.dp, start = padding, end = padding)
                                                    .fillMaxWidth()
                                                    .clickable { image = "app://chapter/" + block.ref })
                                        }
                                        is Block.Table -> { // tables: shown as a placeholder
                                            TextBlock("(table)", padding, Modifier.padding(top = 4.dp))
                                        }
                                    }
                                    Spacer(modifier = Modifier.height(100.dp))
                                }
                            }
                            if (scroller != null) VerticalScrollWheel(scroller)
                        }
                    }

                    if (useWheel()) { TopBar("Vectrex Mastery") { nav -> nav(1) }}
                }

                if (!useWheel()) {
                    // The weight pushes the navigation bar to the bottom of the column.
                    Spacer(modifier = Modifier.weight(1f))
                    HorizontalDivider(color = Color.LightGray, modifier = Modifier.padding(top = 12.dp))

                    var select = extractMarkdownFileName(md[index].second)
                    // Position of the first chapter whose content ends with the extracted file
                    // name, or -1 if none does.
                    var idx = md.map { it.second.endsWith(select) }.indexOfFirst { it }

                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.clickable { toc = 0 }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.AutoMirrored.Outlined.List, contentDescription = "TOC")
                            Spacer(modifier = Modifier.width(6.dp))
                            Box() {
                                Text("${idx+1}. ${md[idx].first}", style = TextStyle(fontSize = 20.sp),
                                    overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.width(160.dp))
                            }
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Previous",
                                modifier = Modifier.padding(12.dp).clickable { if (index > 0) index-- else index = 0 })

                            // The float position is truncated to a chapter index, e.g. 2.9 opens
                            // md[2].
                            Slider(index.toFloat(), enabled = true,
                                onValueChange = { v -> index = v.toInt(); if (index < 0) index = 0 },
                                modifier = Modifier.width(150.dp),
                                valueRange = 0f..(md.size-1).toFloat(),
                                colors = SliderDefaults.colors(Color.LightGray, Color.Gray))

                            Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = "Next",
                                modifier = Modifier.padding(12.dp).clickable { if (index < md.size-1) index++ else index = md.size - 1 })
                        }
                    }
                } else {
                    Spacer(modifier = Modifier.weight(1f))

                    Row( horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.AutoMirrored.Outlined.List, contentDescription = "TOC",
                            modifier = Modifier.padding(12.dp).clickable { toc = 0 })

                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Previous",
                            modifier = Modifier.padding(12.dp).clickable { if (index > 0) index-- else index = 0 })

                        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = "Next",
                            modifier = Modifier.padding(12.dp).clickable { if (index < md.size-1) index++ else index = md.size }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(50.dp))
            }
        }
    }
}

fun parseMarkdown(md: String): List<Block> {
    val out = mutableListOf<Block>()
    val para = StringBuilder()

    // Emits the collected paragraph text, if any, and starts a new one
    fun flush() {
        if (para.isNotBlank()) out += Block.Para(para.toString().trim())
        para.clear()
    }

    val lines = md.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        when {
            // Fences are checked before indented code, so a fenced block may contain indented
            // lines.
            line.startsWith("```") -> {
                flush()
                val code = StringBuilder()
                // Skips the opening fence; the outer increment skips the closing one. An unclosed
                // fence takes in the rest of the document.
                i++
                while (i < lines.size && !lines[i].startsWith("```")) {
                    code.append(lines[i]).append('\n')
                    i++
                }
                out += Block.Code(code.toString().trimEnd())
            }
            // Indented code only starts outside of a paragraph
            line.startsWith("    ") && para.isBlank() -> {
                flush()
                val code = StringBuilder()
                // Blank lines stay inside indented code; trimEnd later drops the trailing ones.
                while (i < lines.size && (lines[i].startsWith("    ") || lines[i].isBlank())) {
                    code.append(lines[i].removePrefix("    ")).append('\n')
                    i++
                }
                out += Block.Code(code.toString().trimEnd())
                // step back so the outer increment lands on the first non-code line
                i--
            }
            // Only a line that is nothing but an image becomes a figure, e.g. "![Boot
            // screen](boot.png)" gives caption "Boot screen" and ref "boot.png".
            Regex("^!\\[[^\\]]*\\]\\([^)]*\\)$").matches(line.trim()) -> {
                flush()
                // The preceding match on the same trimmed line means find returns a result here.
                val m = Regex("^!\\[([^\\]]*)\\]\\(([^)]*)\\)$").find(line.trim())!!
                out += Block.Figure(m.groupValues[1], m.groupValues[2])
            }
            line.startsWith("#") -> {
                flush()
                // Level is the count of leading '#', e.g. "## Setup" gives level 2 and text
                // "Setup". Any line starting with '#' is a heading, even without a following
                // space.
                val level = line.takeWhile { it == '#' }.length
                out += Block.Heading(level, line.trimStart('#').trim())
            }
            // The space after the marker is required; "-x" stays paragraph text.
            line.startsWith("- ") || line.startsWith("* ") -> {
                flush()
                out += Block.Bullet(line.substring(2).trim())
            }
            // Only one or two digits count, e.g. "12. Foo" gives text "Foo" and sym "12.".
            Regex("^\\d{1,2}\\. .*").matches(line) -> {
                flush()
                out += Block.Bullet(line.substringAfter(". ").trim(), line.substringBefore(". ") + ".")
            }
            // A bare ">" without a space falls through to paragraph text.
            line.startsWith("> ") -> {
                flush()
                out += Block.Quote(line.substring(2).trim())
            }
            line.startsWith("|") -> {
                flush()
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].trimStart().startsWith("|")) {
                    val cells = lines[i].trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }
                    // skip the separator row (e.g. |---|:---:|)
                    if (!cells.all { Regex("^:?-{2,}:?$").matches(it) }) rows += cells
                    i++
                }
                // Same step back as for indented code, since the loop already stopped on the first
                // non-table line.
                i--
                if (rows.isNotEmpty()) out += Block.Table(rows.first(), rows.drop(1))
            }
            line.isBlank() -> flush()
            else -> {
                // Consecutive text lines join with a single space into one paragraph.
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
