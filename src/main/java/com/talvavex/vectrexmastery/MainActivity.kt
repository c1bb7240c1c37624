/*
 * Turns the device's fold state into a Posture and renders the app for it. MainActivity maps each
 * window layout update from WindowInfoTracker to Flat, Tabletop or Book, then passes the latest
 * value into App. App builds one Engine and loads the Book off the main thread. It derives the
 * current stage from the manual's scroll position, restarts the engine whenever that stage
 * changes, and picks a layout for the posture. The layouts share the same Engine, Frame, list
 * state and stage-navigation callback, and ConsoleColumn arranges screen, stats and controls by
 * the space it receives.
 */
package com.talvavex.vectrexmastery

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars from here on, which is why the layouts below add
        // status-bar, navigation-bar and safe-drawing insets themselves.
        enableEdgeToEdge()

        // Map the window layout to a posture based on the first folding feature
        val postureFlow = WindowInfoTracker.getOrCreate(this)
            .windowLayoutInfo(this)
            .map { info ->
                val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
                Log.d("Posture", "features=${info.displayFeatures} fold=$fold")
                // Only a half-opened fold yields a split posture. A horizontal hinge gives
                // Tabletop with its top and bottom pixel edges, and a vertical one gives Book with
                // its left and right edges; for example, a vertical fold at left 1000 and right
                // 1040 becomes Book(1000, 1040). A fold in any other state, or no fold at all,
                // maps to Flat.
                when {
                    fold == null -> Posture.Flat
                    fold.state == FoldingFeature.State.HALF_OPENED && fold.orientation == FoldingFeature.Orientation.HORIZONTAL ->
                        Posture.Tabletop(fold.bounds.top, fold.bounds.bottom)
                    fold.state == FoldingFeature.State.HALF_OPENED && fold.orientation == FoldingFeature.Orientation.VERTICAL ->
                        Posture.Book(fold.bounds.left, fold.bounds.right)
                    else -> Posture.Flat
                }
            }

        setContent {
            // Posture.Flat is the initial value, so the first frame renders the flat layout until
            // the tracker emits its first layout.
            App(postureFlow.collectAsState(Posture.Flat).value)
        }
    }
}

/** The posture-adaptive app surface: book, console and chapter nav, laid out per [Posture]. */
@Composable
fun App(posture: Posture) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine is created once per App composition and runs on the composition's coroutine
    // scope, which is cancelled when App leaves the composition.
    val engine = remember { Engine(context, scope) }
    val frameState = engine.frame.collectAsStateWithLifecycle()
    val frame by frameState

    val book = remember { mutableStateOf<Book?>(null) }
    // Keyed on Unit, so the book is read once on the IO dispatcher and the result is assigned back
    // on the effect's own context.
    LaunchedEffect(Unit) { book.value = withContext(Dispatchers.IO) { loadBook(context) } }

    // Returning early while the book is null means nothing below composes yet, so the list state,
    // engine effects and layouts appear only after loading, and the engine is never started before
    // a stage exists.
    val b = book.value ?: run {
        Box(Modifier.fillMaxSize().background(Paper.page))   // blank paper while the book loads
        return
    }

    val listState = rememberLazyListState()
    // This is recomputed only when the first visible index changes, and readers are notified only
    // when the resulting stage differs, so scrolling within one section does not recompose App.
    // The book is captured once, which holds because it is assigned only once.
    val current = remember { derivedStateOf { b.sectionAt(listState.firstVisibleItemIndex).stage } }
    val currentStage by current
    val onGoTo: (Stage) -> Unit = { s: Stage -> scope.launch { goToStage(listState, b, s) } }

    // Saved across configuration changes, so play mode and mute survive the activity being
    // recreated, for instance on rotation.
    val play = rememberSaveable { mutableStateOf(false) }
    var playing by play   // play mode toggle
    val onToggle = { playing = !playing }
    val mutedState = rememberSaveable { mutableStateOf(false) }
    var muted by mutedState     // global mute
    val onMute = { muted = !muted }

    // Runs on first composition and again on every toggle, keeping the engine's mute in step with
    // the saved flag.
    LaunchedEffect(muted) { engine.setMuted(muted) }
    // Each time the derived stage changes the engine is started on it, so scrolling into a new
    // section boots that section's stage.
    LaunchedEffect(currentStage) { engine.start(currentStage) }   // boot the stage currently scrolled to
    DisposableEffect(Unit) { onDispose { engine.dispose() } }

    // Only horizontal safe-drawing insets are applied here; each layout handles the vertical ones,
    // so backgrounds still extend under the status and navigation bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ios.background)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is keyed by posture class, so a Tabletop or Book update with different hinge
        // bounds recomposes in place. Switching between Flat, Tabletop and Book cross-fades: the
        // new layout fades in over 420 ms after a 60 ms delay while the old one fades out over 260
        // ms.
        AnimatedContent(
            targetState = posture,
            transitionSpec = { fadeIn(tween(420, delayMillis = 60)) togetherWith fadeOut(tween(260)) },
            label = "posture",
            contentKey = { it::class },
        ) { p ->
            when (p) {
                is Posture.Tabletop -> TabletopLayout(p, engine, frame, b, currentStage, listState, onGoTo, playing, onToggle, muted, onMute)
                is Posture.Book -> if (playing) PlayLayout(engine, frame, b, currentStage, onGoTo, playing, onToggle, muted, onMute)
                    else BookLayout(p, engine, frame, b, currentStage, listState, onGoTo, playing, onToggle, muted, onMute)
                // Unlike the other postures, this branch passes the State holders for frame,
                // stage, play and mute rather than their current values.
                Posture.Flat -> BoxWithConstraints {
                    // Flat posture: while playing, a phone swaps in the full-page console and a
                    // tablet shows the console panel over the reader.
                    AppBoxContent(engine, b, onGoTo, onToggle, onMute, listState, play, frameState, current, mutedState)
                }
            }
        }
    }
}

/** Reading posture: manual with the console reflowed around the inner hinge. */
@Composable
private fun BookLayout(posture: Posture.Book, engine: Engine, frame: Frame, book: Book,
                       stage: Stage, list: LazyListState,
                       onGoTo: (Stage) -> Unit, playing: Boolean, onToggle: () -> Unit,
                       muted: Boolean, onMute: () -> Unit) {
    val density = LocalDensity.current
    // The hinge's pixel edges become dp widths; with density 2.5, left 1000 px and right 1040 px
    // give a 400 dp reading pane and a 16 dp gap.
    val gapLeft = with(density) { posture.hingeLeftPx.toDp() }
    val gapWidth = with(density) { (posture.hingeRightPx - posture.hingeLeftPx).toDp() }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(Modifier.width(gapLeft).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            BookPane(book, list, onGoTo, Modifier.fillMaxSize())
            // the chapter nav floats just above the bottom edge
            ChapterNav(book.stages, stage, onGoTo, playing, onToggle, muted, onMute,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp))
        }
        // An empty strip as wide as the hinge keeps both the manual and the console off the fold
        // itself.
        Box(Modifier.width(gapWidth).fillMaxHeight().background(Ios.background))   // the hinge gap
        // right of the hinge: the console
        ConsoleColumn(engine, frame, stage, Modifier.weight(1f).fillMaxHeight())
    }
}

/**
 * The reading pane: the paper book fills the available area, with the chapter nav pinned just
 * above the bottom edge. Pass a [panel] (e.g. the play console) to show it over the page,
 * centered above the nav, animated in and out while [showPanel] is set.
 */
@Composable
fun ReaderLayout(book: Book, stage: Stage, list: LazyListState,
                         onGoTo: (Stage) -> Unit, playing: Boolean, onToggle: () -> Unit,
                         muted: Boolean, onMute: () -> Unit,
                         showPanel: Boolean = false, panel: @Composable () -> Unit = {}) {
    Box(Modifier.fillMaxSize().background(Paper.page)) {
        BookPane(book, list, onGoTo, Modifier.fillMaxSize())
        // The nav column sits above the navigation bar inset plus 14 dp, while the book underneath
        // still fills the full height.
        Column(Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.navigationBars).padding(bottom = 14.dp),
               horizontalAlignment = Alignment.CenterHorizontally) {
            // The panel enters by sliding up from a third of its own height below, fading in and
            // growing from 94% scale, and it leaves the same way but faster. The 12 dp spacer sits
            // inside the animated block, so the gap above the nav disappears with the panel.
            AnimatedVisibility(
                visible = showPanel,
                enter = fadeIn(tween(260)) + slideInVertically(spring(stiffness = Spring.StiffnessMediumLow)) { it / 3 } + scaleIn(tween(260), initialScale = 0.94f),
                exit = fadeOut(tween(180)) + slideOutVertically(tween(220)) { it / 3 } + scaleOut(tween(220), targetScale = 0.96f),
            ) { Column(horizontalAlignment = Alignment.Start) { panel(); Spacer(Modifier.height(12.dp)) } }
            ChapterNav(book.stages, stage, onGoTo, playing, onToggle, muted, onMute)
        }
    }
}

/** The play console shown as a panel above the nav: the Vectrex screen, the stats bar, then the
 *  control panel. */
@Composable
fun PlayPanel(engine: Engine, frame: Frame, stage: Stage) {
    // The shadow is applied before the clip, so it draws outside the rounded shape instead of
    // being cut off. The border comes after the background, so it is painted over it. The width is
    // fixed at 440 dp whatever the screen size.
    Column(Modifier.width(440.dp).shadow(24.dp, RoundedCornerShape(Ios.corner)).clip(RoundedCornerShape(Ios.corner))
        .background(Ios.background).border(1.dp, Ios.separator, RoundedCornerShape(Ios.corner)),
        horizontalAlignment = Alignment.Start) {
        VectrexScreen(frame, Modifier.fillMaxWidth().height(380.dp))
        StatsBar(frame, stage, Modifier.fillMaxWidth().padding(top = 2.dp))
        ControllerPanel(engine, Modifier.fillMaxWidth().height(170.dp).padding(bottom = 6.dp))
    }
}

/** Play mode (book): a full-page console, with the chapter nav floating at the bottom. */
@Composable
fun PlayLayout(engine: Engine, frame: Frame, book: Book, stage: Stage,
                       onGoTo: (Stage) -> Unit, playing: Boolean, onToggle: () -> Unit,
                       muted: Boolean, onMute: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Ios.background)) {
        // The 64 dp bottom padding reserves room for the nav that floats over the console's bottom
        // edge.
        ConsoleColumn(engine, frame, stage, Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars).padding(bottom = 64.dp))
        ChapterNav(book.stages, stage, onGoTo, playing, onToggle, muted, onMute,
            Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.navigationBars).padding(bottom = 14.dp))
    }
}

/** The console itself: Vectrex screen, stats bar, controls. When wider than tall, the screen sits
 *  LEFT and stats + controls RIGHT side by side; otherwise screen / stats / controls stack
 *  vertically. */
@Composable
private fun ConsoleColumn(engine: Engine, frame: Frame, stage: Stage, modifier: Modifier) {
    LightStatusBar(false)
    BoxWithConstraints(modifier) {
        // Equal width and height takes the stacked branch; for example, 800 × 400 dp gives a row
        // with two 400 dp halves, while 400 × 800 dp stacks the parts.
        if (maxWidth > maxHeight) Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            VectrexScreen(frame, Modifier.weight(1f).fillMaxHeight())          // left: the screen
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.Start) { // right: stats + controls
                StatsBar(frame, stage, Modifier.fillMaxWidth())
                Controls(engine, Modifier.weight(1f).fillMaxWidth())
            }
        } else Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
            VectrexScreen(frame, Modifier.weight(1f).fillMaxWidth())
            StatsBar(frame, stage, Modifier.fillMaxWidth())
            // In the stacked layout the controls are fixed at 170 dp, and the screen takes all the
            // height left after the stats bar.
            Controls(engine, Modifier.fillMaxWidth().height(170.dp))
        }
    }
}
