/*
 * Builds the emulator's on-screen controller and status line in Compose. Controls puts a drag
 * stick and four round buttons in one row, and each of them reports its state through engine.input
 * as a channel number and a value. The stick sends Vecx.PAD1_X and Vecx.PAD1_Y in 0..255, with 128
 * at rest, and the buttons send 1 on press and 0 on release on keys 0 to 3. StatsBar stands apart:
 * it formats one Frame's counters into a single line and shrinks its own font until that line
 * fits.
 */
package com.talvavex.vectrexmastery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Native analog stick + 4 buttons. */
@Composable
fun Controls(engine: Engine, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(Ios.background)
            .padding(horizontal = 28.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Stick(engine)
        // Labels 1..4 become keys 0..3, and only button 4 is drawn large.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            (1..4).forEach { ActionButton(engine, key = it - 1, label = "$it", large = it == 4) }
        }
    }
}

@Composable
private fun Stick(engine: Engine) {
    val radius = 60.dp
    val knobSize = 50.dp
    // The radius is turned into pixels once, because drag deltas and the knob offset are in pixels
    // and are measured against it.
    val radiusPx = with(LocalDensity.current) { radius.toPx() }
    var knob by remember { mutableStateOf(Offset.Zero) }  // offset from center, in px
    // This one reset path serves drag end, drag cancel and the finally block below.
    fun release() { knob = Offset.Zero; engine.input(Vecx.PAD1_X, 128); engine.input(Vecx.PAD1_Y, 128) }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(radius * 2)
                .clip(CircleShape)
                .background(Ios.fillTertiary)
                .border(1.dp, Ios.separator, CircleShape)
                .pointerInput(engine) {
                    // End and cancel both re-centre the knob and send 128 on channels 4 and 5, and so
                    // does finally when this block is cancelled, so a lost gesture never leaves the stick deflected.
                    try { detectDragGestures(
                        onDragEnd = { release() },
                        onDragCancel = { release() },
                    ) { change, drag ->
                        change.consume()
                        // Drag deltas add onto the current knob offset, so the knob follows the
                        // finger relative to where it already is.
                        var k = knob + drag
                        val dist = hypot(k.x, k.y)
                        // Scaling keeps the direction and caps the length. At density 3 the radius
                        // is 180 px, so k = (360, 0) gives dist 360, a factor of 0.5, and (180,
                        // 0).
                        if (dist > radiusPx) k *= (radiusPx / dist) // clamp to circle
                        knob = k
                        // knob offset → 0..255 around 128; y inverted so up = 255
                        val x = (128f + (k.x / radiusPx) * 127f).roundToInt().coerceIn(0, 255)
                        // A knob pushed fully up (k.y = -radiusPx) gives 255 and fully down gives
                        // 1. Half right on x gives 128 + 63.5, which rounds to 192. coerceIn only
                        // catches rounding spill.
                        val y = (128f - (k.y / radiusPx) * 127f).roundToInt().coerceIn(0, 255)
                        engine.input(Vecx.PAD1_X, x)
                        engine.input(Vecx.PAD1_Y, y)
                    } } finally { release() }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The lambda form of offset reads knob at placement time, so the knob tracks the drag
            // as knob changes.
            Box(
                modifier = Modifier
                    .offset { IntOffset(knob.x.roundToInt(), knob.y.roundToInt()) }
                    .size(knobSize)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(0xFFF2F2F7), Color(0xFFC7C7CC))))
                    .border(1.dp, Color(0x33000000), CircleShape),
            )
        }
        Text("STICK", modifier = Modifier.padding(top = 6.dp), style = Ios.caption, color = Ios.labelTertiary, letterSpacing = 1.sp)
    }
}

@Composable
private fun ActionButton(engine: Engine, key: Int, label: String, large: Boolean = false) {
    // down drives the fill, border and label colours, and it is set only inside the press handler.
    var down by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(if (large) 76.dp else 42.dp)
            .clip(CircleShape)
            .background(if (down) Ios.tint else if (large) Ios.fillSecondary else Ios.fillTertiary)
            .border(1.dp, if (down) Ios.tint else if (large) Ios.separator else Ios.fillTertiary, CircleShape)
            .pointerInput(engine) {
                // tryAwaitRelease also returns when the press is cancelled, and finally runs when this
                // block is, so every 1 sent for a key is followed by a 0.
                detectTapGestures(onPress = {
                    down = true; engine.input(key, 1)
                    try { tryAwaitRelease() } finally { down = false; engine.input(key, 0) }
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // Unpressed small buttons use the dim label colour, while the large button always uses the
        // full one.
        Text(label, style = if (large) Ios.title2 else Ios.subheadline,
             color = if (down || large) Ios.label else Ios.labelTertiary,
             fontWeight = FontWeight.SemiBold)
    }
}

/** Status text line, iOS footnote style. Shrinks font if too long. */
@Composable
fun StatsBar(frame: Frame, stage: Stage?, modifier: Modifier = Modifier, transparent: Boolean = false) {
    // Cycles are divided by a fixed 1500 to get milliseconds, so 30000 cycles shows as 20.0 ms.
    val ms = frame.cycles / 1500f
    // With no stage, the line starts directly with the vector count.
    val prefix = stage?.let { "${it.romTitle} · " } ?: ""
    val base = "$prefix${frame.vectors} vectors · ${"%,d".format(frame.cycles)} cycles · ${"%.1f".format(ms)} ms · RAM ${frame.ram} B"
    // Each layout that overflows the width lowers the size by 0.5, and that state change triggers
    // another layout. From 13 this takes at most 8 steps, down to 9. The size is remembered and
    // never grows back when the text gets shorter.
    var textSize by remember { mutableStateOf(13f) }
    Text(
        base,
        modifier = modifier
            .background(if (transparent) Color.Transparent else Ios.background)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        style = Ios.footnote, color = Ios.labelSecondary, textAlign = TextAlign.Center,
        fontSize = textSize.sp, maxLines = 1,
        onTextLayout = { res -> if (res.didOverflowWidth && textSize > 9f) textSize -= 0.5f },
    )
}
