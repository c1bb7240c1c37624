package com.talvavex.vectrexmastery

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

@Composable
fun CoverPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The image is decoded once and kept across recompositions, and use closes the asset stream
    // after decoding.
    val bitmap = remember { context.assets.open("cover.jpg").use { BitmapFactory.decodeStream(it) }.asImageBitmap() }

    val sysTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The navigation bar height is not padded on the box but added to each lift, so only the text
    // clears it while the background still reaches the bottom edge.
    val sysBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    val drawing: @Composable (Modifier) -> Unit = { mod ->
        // Scale the whole picture to fit its area, centred, and multiply it onto the paper.
        Canvas(mod, onDraw = remember(bitmap) {
            {
                // Taking the smaller ratio keeps the aspect ratio and fits the whole image inside
                // the area. For example, a 400×600 area and an 800×1000 bitmap give s = min(0.5,
                // 0.6) = 0.5, so the image is drawn at 400×500, with left = 0 and top = 50.
                val s = min(size.width / bitmap.width, size.height / bitmap.height)
                val drawW = (bitmap.width * s).toInt()
                val drawH = (bitmap.height * s).toInt()
                val left = (size.width - drawW) / 2f
                // Multiply lets light areas of the picture take on the paper colour behind it
                // instead of covering it.
                drawImage(bitmap, dstOffset = IntOffset(left.toInt(), ((size.height - drawH) / 2f).toInt()), dstSize = IntSize(drawW, drawH), blendMode = BlendMode.Multiply)
            }
        })
    }

    BoxWithConstraints(modifier = modifier.background(Paper.page).padding(top = sysTop)) {
        if (maxWidth >= 600.dp) {
            // Wide window/tablet: picture on the left, big text on the right.
            Row(Modifier.fillMaxSize()) {
                // The 0.9/1.1 weights give the picture 45% and the text 55% of the space.
                drawing(Modifier.weight(0.9f).fillMaxHeight().padding(start = 28.dp, top = 24.dp, end = 12.dp, bottom = 40.dp))
                Column(Modifier.weight(1.1f).fillMaxHeight().padding(start = 12.dp, end = 40.dp, top = 24.dp)) {
                    CoverText(sizeBook = 44, lift = 72.dp + sysBottom)
                }
            }
        } else {
            // Narrow window / phone: picture on top, text below.
            Column(Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
                drawing(Modifier.fillMaxWidth().weight(0.9f).padding(top = 8.dp, bottom = 8.dp))
                Column(Modifier.fillMaxWidth().weight(1.1f)) {
                    CoverText(sizeBook = 36, lift = 80.dp + sysBottom)
                }
            }
        }
    }
}

@Composable private fun ColumnScope.CoverText(sizeBook: Int, lift: Dp) = Column(Modifier.fillMaxSize().padding(bottom = lift)) {
    // With two equal spacers, the title sits halfway between the top and the detail lines.
    Spacer(Modifier.weight(1f))
    Text(
        text = "VECTREX",
        color = Paper.wine,
        fontSize = sizeBook.sp,
        fontWeight = FontWeight.Black,
        fontFamily = LocalFonts.current.bookSans,
        letterSpacing = 1.sp,
    )
    Text(
        text = i18n("cover_mastery"),
        color = Paper.wine,
        lineHeight = (sizeBook * 1.12f).sp,
        fontSize = sizeBook.sp,
        fontWeight = FontWeight.Black,
        fontFamily = LocalFonts.current.bookSans,
    )
    Spacer(Modifier.weight(1f))
    // End alignment right-aligns the detail lines against the widest of them.
    Column(Modifier.padding(top = 8.dp, bottom = 8.dp).wrapContentWidth(), horizontalAlignment = Alignment.End) {
        val detail = LocalFonts.current.bookSerif
        Text(i18n("cover_pub"), color = Paper.inkSoft, fontFamily = detail, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        Text(i18n("cover_year"), color = Paper.inkSoft, fontFamily = detail, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        Text(i18n("cover_by"), color = Paper.inkSoft, fontFamily = detail, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }
}
