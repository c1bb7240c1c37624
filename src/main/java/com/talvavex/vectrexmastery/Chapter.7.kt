package com.talvavex.vectrexmastery

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A chapter this demo doesn’t carry, with a link to the Digital Edition. */
@Composable
private fun LockedView(modifier: Modifier = Modifier) {
    // Read during composition because the click handler cannot read composition locals.
    val ctx = LocalContext.current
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
    val ctx = LocalContext.current
    // Keyed on the path, so the asset is decoded once and read again only when the figure's path
    // changes.
    val bmp = remember(figure.path) {
        // A missing asset, a read error or undecodable data all end as a null bitmap, so the
        // figure falls back to its caption instead of failing.
        runCatching {
            // Only the file name after the last '/' is kept, so every figure is looked up directly
            // under "figures/"; a path without '/' is used whole.
            ctx.assets.open("figures/" + figure.path.substringAfterLast('/'))
                .use { BitmapFactory.decodeStream(it) }
        }.getOrNull()?.asImageBitmap()
    }
    Column(modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (bmp != null) {
            // Width is capped at 480dp; FillWidth scales the height to keep the image's aspect
            // ratio.
            Image(
                bitmap = bmp,
                contentDescription = figure.caption,
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().clip(RoundedCornerShape(Ios.cornerSmall)),
                contentScale = ContentScale.FillWidth,
            )
        }
        // With no image, the "Figure · " prefix keeps the caption recognisable as a figure.
        Text(
            (if (bmp == null) "Figure · " else "") + figure.caption,
            color = Paper.inkSecondary, fontSize = 12.sp, fontStyle = FontStyle.Italic,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp), style = Ios.caption
        )
    }
}
