package com.talvavex.vectrexmastery

/**
 * One frame of the console: [count] segments packed in [vec] as x1, y1, x2, y2, intensity
 * (0..127), in the 33000 × 41000 DAC space; the CPU [cycles] it took and the RAM bytes in use.
 */
class Frame(val vec: IntArray, val count: Int, val cycles: Int, val ram: Int) {
    // vectors drawn this frame
    val vectors: Int get() = count
}
