/*
 * Lays out the tabletop (folded) screen: the emulator picture sits above the hinge, with stats and
 * a touch controller below it, and a book pane fills the other half until play mode takes the full
 * width. TabletopLayout turns the hinge edges from pixels into dp and animates one play fraction
 * that widens the leading panel, fades the book and slides the floating chapter nav. Controller
 * touches go straight to engine.input, as stick axis values around a 128 centre or as button
 * values 1 and 0, with a release sent when a gesture ends. Stage choice, mode and mute are only
 * reported through callbacks, so that state is kept by the caller.
 */
package com.talvavex.vectrexmastery

import android.app.Activity
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.hypot
import kotlin.math.roundToInt

@Composable
fun TabletopLayout(p: Posture.Tabletop, engine: Engine,
                   frame: Frame, book: Book, current: Stage, listState: LazyListState,
                   goTo: (Stage) -> Unit, play: Boolean, onToggle: () -> Unit,
                   muted: Boolean, onMute: () -> Unit) {
    val density = LocalDensity.current
    // Converting the hinge top to dp lets the screen fill exactly the area above the fold,
    // whatever the device density.
    val topDp = with(density) { p.hingeTopPx.toDp() }
    // The spacer built from this height covers the hinge band, so nothing is drawn across the
    // fold.
    val hingeDp = with(density) { (p.hingeBottomPx - p.hingeTopPx).toDp() }

    // Hide the status bar while this layout is shown; bars reappear transiently on swipe.
    val view = LocalView.current
    // Keyed on Unit, the effect runs once when the layout enters composition, and onDispose brings
    // the status bar back when it leaves; if the context is not an Activity, the window is null
    // and both calls are skipped.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.statusBars())
        onDispose { insetsController?.show(WindowInsetsCompat.Type.statusBars()) }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Ios.background)) {
        val halfWidth = maxWidth / 2
        // 0 = board and book side by side, 1 = board fills the full width.
        val playProgress by animateFloatAsState(
            targetValue = if (play) 1f else 0f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
            label = "play")
        // Interpolates from half width to full width; e.g. with maxWidth 800dp and progress 0.5
        // the panel is 400 + 200 = 600dp wide.
        val panelWidth = halfWidth + halfWidth * playProgress

        // Leading panel — screen above the hinge gap, stats and controls below.
        Column(Modifier.width(panelWidth).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            VectrexScreen(frame, Modifier.fillMaxWidth().height(topDp))
            Spacer(Modifier.height(hingeDp))
            Column(Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                StatsBar(frame, current, Modifier.fillMaxWidth().padding(top = 20.dp))
                ControllerPanel(engine, Modifier.fillMaxSize())
            }
        }
        // Book pane — the other half, fading out as play mode takes over.
        if (playProgress < 1f)
            // Offsetting by panelWidth keeps the book just to the right of the growing panel, so
            // it is pushed off screen while it fades.
            Box(Modifier.width(halfWidth).fillMaxHeight()
                .offset(x = panelWidth)
                .graphicsLayer { alpha = 1f - playProgress }, contentAlignment = Alignment.TopStart) {
                BookPane(book, listState, goTo, Modifier.fillMaxSize())
            }

        // Floating chapter nav at the bottom, shifted a quarter width right until play mode is fully in.
        val navAnchor = (maxWidth / 4) * (1f - playProgress)
        ChapterNav(book.stages, current, goTo, play, onToggle, muted, onMute,
            Modifier.align(Alignment.BottomCenter)
                .offset(x = navAnchor)
                .padding(bottom = 14.dp))
    }
}

/**
 * The weighted row takes all the height left below the stats and spreads the stick and the button
 * cluster evenly across it.
 */
@Composable fun ControllerPanel(engine: Engine, modifier: Modifier = Modifier) {
    Column(modifier.padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically) {
            Stick(engine)
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                ActionButton(engine, Vecx.PAD1_BUTTON1, "1")
                ActionButton(engine, Vecx.PAD1_BUTTON2, "2")
                ActionButton(engine, Vecx.PAD1_BUTTON3, "3")
                Spacer(Modifier.width(6.dp))
                ActionButton(engine, Vecx.PAD1_BUTTON4, "4", true)   // larger primary button
            }
        }
    }
}

// Joystick pad: dragging moves the knob and feeds continuous engine.input
// positions, snapping back to centre on release.
@Composable private fun Stick(engine: Engine) {
    val radius = 68.dp
    val knob = 56.dp
    val density = LocalDensity.current
    val radiusPx = with(density) { radius.toPx() }
    // Knob displacement in pixels from the pad centre; the gesture handler writes it and the inner
    // knob box reads it.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Axes 4 and 5 go back to the 128 midpoint, so a lifted or cancelled drag, or a cancelled
    // pointerInput block, never leaves the stick deflected.
    fun release() { offset = Offset.Zero; engine.input(Vecx.PAD1_X, 128); engine.input(Vecx.PAD1_Y, 128) }
    // pointerInput is keyed on engine, so a new engine restarts the gesture block and the finally
    // clause recentres the stick for the old one.
    Box(Modifier.size(radius * 2).clip(CircleShape).background(Ios.fillTertiary)
        .border(1.dp, Ios.separator, CircleShape)
        .pointerInput(engine) {
            // Each drag step adds to the stored offset and scales it back onto the rim if it
            // leaves the circle; e.g. radiusPx 170 and o = (200, 0) gives len 200, a factor of
            // 0.85 and (170, 0), so nx = 1 and X = 255. Y is inverted because screen y grows
            // downward: o.y = -170 gives 255, o.y = 170 gives 1. Consuming the change keeps parent
            // handlers from seeing the drag.
            try { detectDragGestures(onDragEnd = { release() }, onDragCancel = { release() },
                onDrag = { change, dragAmount ->
                    change.consume()
                    var o = offset + dragAmount
                    val len = hypot(o.x, o.y)
                    if (len > radiusPx) o *= (radiusPx / len)
                    offset = o
                    val nx = o.x / radiusPx
                    val ny = o.y / radiusPx
                    engine.input(Vecx.PAD1_X, (128 + nx * 127).roundToInt().coerceIn(0, 255))
                    engine.input(Vecx.PAD1_Y, (128 - ny * 127).roundToInt().coerceIn(0, 255))   // drag up = larger value
                }) } finally { release() }
        },
        contentAlignment = Alignment.Center) {
        // Content is centred, so Offset.Zero puts the knob in the middle, and the offset is
        // rounded to whole pixels for IntOffset.
        Box(Modifier.offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
            .size(knob).clip(CircleShape).background(Brush.verticalGradient(listOf(Color(0xFFF2F2F7), Color(0xFFC7C7CC))))
            .border(1.dp, Color(0x33000000), CircleShape))
    }
}

/**
 * The key code is sent as 1 on press and 0 on release; primary buttons are drawn at 88dp rather
 * than 46dp.
 */
@Composable private fun ActionButton(engine: Engine, key: Int, label: String, primary: Boolean = false) {
    var down by remember { mutableStateOf(false) }
    val size = if (primary) 88.dp else 46.dp
    // A held button always shows the tint, ahead of the primary styling.
    val fill = if (down) Ios.tint else if (primary) Ios.fillSecondary else Ios.fillTertiary
    val ring = if (down) Ios.tint else if (primary) Ios.separator else Ios.fillTertiary
    Box(Modifier.size(size).clip(CircleShape).background(fill).border(1.dp, ring, CircleShape)
        .pointerInput(engine) {
            // tryAwaitRelease returns on both release and cancellation, and finally runs when this block
            // is cancelled, so key-up is always sent after key-down and a button cannot stay held.
            detectTapGestures(onPress = {
                down = true; engine.input(key, 1)
                try { tryAwaitRelease() } finally { down = false; engine.input(key, 0) }
            })
        },
        contentAlignment = Alignment.Center) {
        // Primary and held buttons get the full label colour; the others are dimmed.
        Text(label, color = if (primary || down) Ios.label else Ios.labelTertiary,
            style = if (primary) Ios.title2 else Ios.subheadline, fontWeight = FontWeight.SemiBold)
    }
}

// ── Floating chapter nav: chapter picker, mode toggle and mute ──
@Composable fun ChapterNav(stages: List<Stage>, stage: Stage?, onPick: (Stage) -> Unit,
                           play: Boolean, onToggle: () -> Unit, muted: Boolean,
                           onMute: () -> Unit, modifier: Modifier = Modifier) {
    // Toggled by the centre label; when true, the stage list opens above the bar.
    var expanded by remember { mutableStateOf(false) }
    // Gives -1 when stage is null or not in the list, which disables both arrows below.
    val index = stages.indexOfFirst { it.id == stage?.id }
    val navShape = RoundedCornerShape(24.dp)
    Column(modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        if (expanded) {
            // The state is remembered inside the expanded branch, so it is created again each time
            // the list opens and starts three rows above the current stage; e.g. index 10 starts
            // at row 7, and index 1 is clamped to 0.
            val listState = rememberLazyListState(maxOf(index - 3, 0))
            // The popup takes 92% of the available width, capped at 520dp, and scrolls once its
            // height would pass 290dp.
            Box(Modifier.padding(bottom = 10.dp).fillMaxWidth(0.92f).widthIn(max = 520.dp)
                .heightIn(max = 290.dp)
                .shadow(16.dp, RoundedCornerShape(Ios.corner))
                .clip(RoundedCornerShape(Ios.corner)).background(Color(0xF21C1C1E))
                .border(1.dp, Ios.separator, RoundedCornerShape(Ios.corner)),
                contentAlignment = Alignment.TopStart) {
                LazyColumn(state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                    items(stages) { s ->
                        val current = s.id == stage?.id
                        // Choosing a row reports the stage and closes the list in the same click.
                        Row(Modifier.fillMaxWidth().clickable { onPick(s); expanded = false }
                            .background(if (current) Color(0x29FF7043) else Color.Transparent)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(s.label, color = Ios.label, style = Ios.subheadline,
                                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                                modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
                            Text(s.title, color = Ios.labelSecondary, style = Ios.footnote)
                        }
                    }
                }
            }
        }
        Row(Modifier.shadow(10.dp, navShape).clip(navShape).background(Color(0xE61C1C1E))
            .border(1.dp, Ios.separator, navShape),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // Enabled only when index > 0, so stages[index - 1] stays in range; a disabled
            // clickable never calls the lambda.
            NavKey("‹", index > 0) { onPick(stages[index - 1]) }
            Box(Modifier.clickable { expanded = !expanded }.padding(horizontal = 18.dp, vertical = 10.dp).widthIn(min = 44.dp),
                contentAlignment = Alignment.Center) {
                Text(stage?.label ?: "–", color = if (expanded) Ios.tint else Ios.label,
                    style = Ios.headline, fontWeight = FontWeight.SemiBold)
            }
            // Enabled only for index in 0..size-2, so stages[index + 1] exists and a missing stage
            // (-1) cannot step forward to the first one.
            NavKey("›", index >= 0 && index < stages.size - 1) { onPick(stages[index + 1]) }
            Box(Modifier.width(1.dp).height(22.dp).background(Ios.separator))
            Box(Modifier.clickable(onClick = onToggle).padding(horizontal = 18.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center) {
                // The icon shows the mode a tap switches to: a play triangle while reading, and a
                // book while playing.
                ModeIcon(showPlay = !play, Modifier.size(20.dp))
            }
            Box(Modifier.width(1.dp).height(22.dp).background(Ios.separator))
            Box(Modifier.clickable(onClick = onMute).padding(horizontal = 18.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center) {
                SpeakerIcon(muted, Modifier.size(20.dp))
            }
        }
    }
}

// Speaker button — cone glyph with waves (on) or crossed-out cone (muted).
@Composable private fun SpeakerIcon(muted: Boolean, modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas size, so the glyph scales with whatever size
    // the modifier gives it.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val c = if (muted) Ios.labelTertiary else Ios.label
        // cone
        val cone = Path().apply {
            moveTo(w * 0.08f, h * 0.36f); lineTo(w * 0.28f, h * 0.36f)
            lineTo(w * 0.5f, h * 0.16f); lineTo(w * 0.5f, h * 0.84f)
            lineTo(w * 0.28f, h * 0.64f); lineTo(w * 0.08f, h * 0.64f); close()
        }
        drawPath(cone, c)
        val wave = Stroke(width = w * 0.08f, cap = StrokeCap.Round)
        if (muted) {
            // The cross uses the full label colour even though the muted cone is dimmed, so the
            // muted state stands out.
            drawLine(Ios.label, Offset(w * 0.62f, h * 0.36f), Offset(w * 0.9f, h * 0.64f), w * 0.08f, StrokeCap.Round)
            drawLine(Ios.label, Offset(w * 0.9f, h * 0.36f), Offset(w * 0.62f, h * 0.64f), w * 0.08f, StrokeCap.Round)
        } else {
            // Arc angles are degrees clockwise from three o'clock, so -40 to +40 draws the
            // right-hand side of an oval centred at (0.58w, 0.5h), facing away from the cone; the
            // second, larger oval is centred at (0.65w, 0.5h) for the outer wave.
            drawArc(c, -40f, 80f, false, topLeft = Offset(w * 0.40f, h * 0.32f), size = Size(w * 0.36f, h * 0.36f), style = wave)
            drawArc(c, -45f, 90f, false, topLeft = Offset(w * 0.34f, h * 0.16f), size = Size(w * 0.62f, h * 0.68f), style = wave)
        }
    }
}

// Mode switch glyph: play triangle, or an open book to go back to reading.
@Composable private fun ModeIcon(showPlay: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        if (showPlay) {
            // A right-pointing triangle whose tip touches the right edge at mid-height.
            drawPath(Path().apply { moveTo(w * 0.22f, h * 0.1f); lineTo(w * 0.92f, h * 0.5f); lineTo(w * 0.22f, h * 0.9f); close() }, Ios.label)
        } else {
            val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // left and right pages meeting at the spine
            val left = Path().apply {
                // Both pages run from the spine top (0.5w, 0.28h) to the spine bottom (0.5w,
                // 0.9h); the right page mirrors this one about x = 0.5w (0.35 to 0.65, 0.08 to
                // 0.92).
                moveTo(w * 0.5f, h * 0.28f)
                quadraticTo(w * 0.35f, h * 0.14f, w * 0.08f, h * 0.2f)
                lineTo(w * 0.08f, h * 0.82f)
                quadraticTo(w * 0.35f, h * 0.76f, w * 0.5f, h * 0.9f)
                close()
            }
            val right = Path().apply {
                moveTo(w * 0.5f, h * 0.28f)
                quadraticTo(w * 0.65f, h * 0.14f, w * 0.92f, h * 0.2f)
                lineTo(w * 0.92f, h * 0.82f)
                quadraticTo(w * 0.65f, h * 0.76f, w * 0.5f, h * 0.9f)
                close()
            }
            drawPath(left, Ios.label, style = stroke)
            drawPath(right, Ios.label, style = stroke)
        }
    }
}

/**
 * A disabled key keeps its size but uses the tertiary colour and ignores taps.
 */
@Composable private fun NavKey(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(Modifier.clickable(enabled = enabled, onClick = onClick).padding(horizontal = 22.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = if (enabled) Ios.label else Ios.labelTertiary, style = Ios.title2)
    }
}
