package com.talvavex.vectrexmastery

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.flow.map

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Map the window layout to a posture based on the first folding feature
        val postureFlow = WindowInfoTracker.getOrCreate(this)
            .windowLayoutInfo(this)
            .map { info ->
                val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
                // This logs every layout change, including ones without a fold.
                Log.d("Posture", "features=${info.displayFeatures} fold=$fold")
                when {
                    fold == null -> Posture.Flat
                    // A horizontal hinge splits the screen into top and bottom, so its vertical
                    // bounds are kept. Book keeps the left and right edges instead.
                    fold.state == FoldingFeature.State.HALF_OPENED && fold.orientation == FoldingFeature.Orientation.HORIZONTAL ->
                        Posture.Tabletop(fold.bounds.top, fold.bounds.bottom)
                    fold.state == FoldingFeature.State.HALF_OPENED && fold.orientation == FoldingFeature.Orientation.VERTICAL ->
                        Posture.Book(fold.bounds.left, fold.bounds.right)
                    else -> Posture.Flat
                }
            }

        setContent {
            // Flat is the starting value, so the first frame draws flat until the first window
            // layout arrives. Each new posture then recomposes App.
            App(postureFlow.collectAsState(Posture.Flat).value)
        }
    }
}
