package com.talvavex.vectrexmastery

/** The device posture: flat, tabletop (horizontal fold) or book (vertical fold). */
sealed class Posture {
    /**
     * Flat has no hinge; only folded postures carry hinge edges in pixels.
     */
    object Flat : Posture()
    // The fold runs vertically: page is split into a left and a right pane.
    data class Book(val hingeLeftPx: Int, val hingeRightPx: Int) : Posture()
    // The fold runs horizontally: page is split into a top and a bottom pane.
    data class Tabletop(val hingeTopPx: Int, val hingeBottomPx: Int) : Posture()
}
