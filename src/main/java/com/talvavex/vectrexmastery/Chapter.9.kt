package com.talvavex.vectrexmastery

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * When isFixed is false, weights needs an entry for every column index.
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
    // Numeric and code checks use raw, before strip; isCode needs more than two characters so a
    // lone or doubled backtick isn't treated as code.
    val text = strip(raw)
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

@Composable
private fun BoxScope.StatusBarScrim() {
    // A translucent band behind the status bar so scrolled content doesn't show
    // underneath the system icons.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Band height equals the status-bar inset, so it is zero-height where there is none.
    Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(top).background(Paper.page.copy(alpha = 0.94f)))
}

/**
 * Sets whether the status bar uses dark icons (for a light background), independent
 * of the device theme.
 */
@Composable
fun LightStatusBar(light: Boolean) {
    val view = LocalView.current
    // Previews have no activity window, so the call is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so a later change to light is
        // applied.
        SideEffect {
            (view.context as? Activity)?.window?.let {
                // If the context is not an Activity, the cast yields null and nothing changes.
                WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars = light
            }
        }
    }
}
