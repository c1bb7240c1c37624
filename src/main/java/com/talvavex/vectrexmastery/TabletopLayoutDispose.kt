/*
 * On disposal, shows the status bars again through the given insets controller, and does nothing
 * when the controller is null.
 */
package com.talvavex.vectrexmastery

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class TabletopLayoutDispose(private val c: WindowInsetsControllerCompat?) : DisposableEffectResult {
    override fun dispose() {
        c?.show(WindowInsetsCompat.Type.statusBars())
    }
}
