/*
 * Stops the engine when the owning Compose disposable effect leaves composition.
 */
package com.talvavex.vectrexmastery

import androidx.compose.runtime.DisposableEffectResult

class EngineStopOnDispose(private val engine: Engine) : DisposableEffectResult {
    override fun dispose() {
        engine.stop()
    }
}
