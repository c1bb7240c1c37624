package com.talvavex.vectrexmastery

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** The app body: below tablet size, playing swaps the reader for the game layout;
 *  on a tablet the game panel is shown inside the reader. */
@Composable
fun BoxWithConstraintsScope.AppBoxContent(
    engine: Engine,
    book: Book,
    goTo: (Stage) -> Unit,
    onToggle: () -> Unit,
    onMute: () -> Unit,
    listState: LazyListState,
    play: MutableState<Boolean>,
    frame: State<Frame>,
    current: State<Stage>,
    muted: MutableState<Boolean>,
) {
    // Both bounds must hold, so a window 700dp wide but 500dp tall still counts as a phone.
    val tablet = maxWidth >= 600.dp && maxHeight >= 560.dp
    // On a tablet this stays false while playing, so the reader remains and shows the game through
    // showPanel.
    val playing = play.value && !tablet
    // New content fades in while rising by a twelfth of its height; old content fades out.
    val transitionSpec: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = remember {
        {
            (fadeIn(tween(320)) + slideInVertically(tween(320)) { it / 12 }) togetherWith
                fadeOut(tween(220))
        }
    }
    // Keyed on playing rather than play.value, so toggling play on a tablet never triggers this
    // transition.
    AnimatedContent(
        targetState = playing,
        transitionSpec = transitionSpec,
        label = "closedPlay",
    ) { target ->
        if (target) {
            PlayLayout(
                engine = engine,
                frame = frame.value,
                book = book,
                stage = current.value,
                onGoTo = goTo,
                playing = play.value,
                onToggle = onToggle,
                muted = muted.value,
                onMute = onMute,
            )
        } else {
            ReaderLayout(
                book = book,
                stage = current.value,
                list = listState,
                onGoTo = goTo,
                playing = play.value,
                onToggle = onToggle,
                muted = muted.value,
                onMute = onMute,
                showPanel = play.value && tablet,
                panel = { PlayPanel(engine, frame.value, current.value) },
            )
        }
    }
}
