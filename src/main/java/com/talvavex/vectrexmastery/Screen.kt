/*
 * Draws a Frame's vector segments onto a Compose Canvas, scaled from vector coordinates to pixels.
 * An outer padded Box centres an inner dark frame locked to the DAC_W / DAC_H aspect ratio, which
 * holds the Canvas. Each segment is stroked twice with additive blending, so segments that overlap
 * grow brighter.
 */
package com.talvavex.vectrexmastery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

/** The vector screen: each segment is drawn as a wide bloom behind a bright line,
 * on a dark rounded frame. */
@Composable
fun VectrexScreen(frame: Frame, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(Ios.background)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .aspectRatio(Vecx.DAC_W / Vecx.DAC_H)
                .fillMaxSize()
                .clip(RoundedCornerShape(Ios.corner))
                .background(Color(0xFF050608))
                .border(1.dp, Ios.separator, RoundedCornerShape(Ios.corner)),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(modifier = Modifier.fillMaxSize().padding(10.dp)) {
                val w = size.width
                val h = size.height
                // scale from vector coordinates (33000 x 41000) to canvas pixels
                val sx = w / Vecx.DAC_W
                val sy = h / Vecx.DAC_H
                val vec = frame.vec
                // Bloom width is one 160th of the canvas width, but never under 3 px; an 800 px
                // canvas gives 5 px.
                val core = (w / 160f).coerceAtLeast(3f)

                for (i in 0 until frame.count) {
                    // Each segment takes five consecutive entries: x1, y1, x2, y2, intensity.
                    val o = i * 5
                    // Intensity 127 maps to 1. At 127, bloom alpha is 0.32 and core alpha is 1.0.
                    // At 0, they are 0.10 and 0.30.
                    val i01 = vec[o + 4] / 127f
                    // Y is not flipped, so larger vector y values land lower on the canvas.
                    val p1 = Offset(vec[o] * sx, vec[o + 1] * sy)
                    val p2 = Offset(vec[o + 2] * sx, vec[o + 3] * sy)
                    // wide colored bloom + white-hot core (vector phosphor)
                    drawLine(
                        color = Color(0.55f, 0.80f, 1.0f, 0.10f + 0.22f * i01),
                        start = p1, end = p2, strokeWidth = core, cap = StrokeCap.Round,
                        blendMode = BlendMode.Plus,
                    )
                    // The thin core is one 520th of the canvas width, at least 1.2 px, and is
                    // drawn along the same path as the bloom.
                    drawLine(
                        color = Color(0.89f, 0.93f, 1.0f, 0.30f + 0.70f * i01),
                        start = p1, end = p2, strokeWidth = (w / 520f).coerceAtLeast(1.2f),
                        cap = StrokeCap.Round, blendMode = BlendMode.Plus,
                    )
                }
            }
        }
    }
}
