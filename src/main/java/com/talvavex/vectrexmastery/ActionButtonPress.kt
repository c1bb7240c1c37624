package com.talvavex.vectrexmastery

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Press an on-screen action button: latch the key down and send it to the emulator,
// then wait for the press to end (released or canceled) and let the key go again.
suspend fun PressGestureScope.actionButtonPress(engine: Engine, key: Int, down: MutableState<Boolean>) {
    down.value = true
    engine.input(key, 1)
    // Returns on release or cancel alike; finally also lets the key go if the gesture coroutine is cancelled.
    try {
        tryAwaitRelease()
    } finally {
        down.value = false
        engine.input(key, 0)
    }
}
