package com.talvavex.vectrexmastery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The "book" reader: a light book page rendered from the content model. The list body
 * is flush to the top and reads edge-to-edge behind the status bar; the scrim keeps the
 * status-bar icons legible over scrolled text.
 */
@Composable
fun BookPane(book: Book, state: LazyListState, onPick: (Stage) -> Unit, modifier: Modifier = Modifier) {
    // Dark status-bar icons over the light book page.
    LightStatusBar(true)
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(modifier, contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Paper.page)) {
            val maxContent = 720.dp
            // Centres a 720dp column: at 1000dp wide this gives (1000 - 720) / 2 = 140dp; narrow
            // screens fall back to 20dp.
            val hPad = maxOf(20.dp, (maxWidth - maxContent) / 2)
            // Table of contents uses two columns from 600dp.
            val listCols = if (maxWidth < 600.dp) 1 else 2
            // The bottom padding adds the navigation-bar inset so the last block can scroll clear
            // of it.
            LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(bottom = 96.dp + navBottom)) {
                for (sec in book.sections) {
                    val st = sec.stage
                    when (st.id) {
                        "cover" -> {
                            // No header -- just the hero, flush to the top.
                            item(key = "cover") { coverPage(maxWidth) }
                            // Cover and toc sections emit only their page and skip the block items
                            // below.
                            continue
                        }
                        "toc" -> {
                            item(key = "toc") { tocPage(book, onPick, listCols, hPad) }
                            continue
                        }
                        else -> {
                            item(key = st.id) { stagePage(st, statusTop, hPad) }
                        }
                    }
                    // Keys combine stage id and block index, e.g. "intro#0", so they stay unique
                    // across sections only while stage ids are distinct; LazyColumn rejects
                    // duplicate keys.
                    items(sec.blocks.size, key = { "${st.id}#$it" }) { i -> blockPage(sec, hPad) }
                }
            }
        }

        // Status-bar legibility scrim drawn over the bar area.
        StatusBarScrim(this)
    }
}

@Composable
private fun ChapterHeader(st: Stage, modifier: Modifier = Modifier) {
    // Book title, the chapter or appendix label with an optional stage number, and the chapter title.
    Column(
        modifier.padding(bottom = 16.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        // Book title in the large-title style.
        Text("Vectrex Mastery", color = Paper.ink, style = Ios.largeTitle)
        // A label starting with a letter marks an appendix; an empty label throws here.
        val prefix = if (st.label.first().isLetter()) "Appendix " else "Chapter "
        // The stage is zero-padded and optional, e.g. label "4" with stage 3 gives "Chapter 4  ·
        // Stage 03"; a null stage drops the suffix.
        val sub = prefix + st.label + (st.stage?.let { "  \u00b7  Stage %02d".format(it) } ?: "")
        Text(sub, color = Paper.inkSecondary, style = Ios.subheadline, modifier = Modifier.padding(top = 2.dp))
        Text(st.title, color = Paper.accent, style = Ios.headline, modifier = Modifier.padding(top = 6.dp))
    }
}
