package com.talvavex.vectrexmastery

// Thin Kotlin view of the vecx core (JNI: libvecjni.so).
object Vecx {
    /**
     * Runs on first use of Vecx, before any external call.
     */
    init { System.loadLibrary("vecjni") }

    const val MAX_VEC = 4096
    const val SAMPLE_RATE = 22050
    /**
     * 22050 / 441 = 50 audio frames per second.
     */
    const val SAMPLES_PER_FRAME = 441 // 50 fps
    const val DAC_W = 33000f          // vector coordinate width
    const val DAC_H = 41000f          // vector coordinate height

    const val PAD1_X = 4
    const val PAD1_Y = 5
    const val PAD1_BUTTON1 = 0        // input(key, 0/1)
    const val PAD1_BUTTON2 = 1
    const val PAD1_BUTTON3 = 2
    const val PAD1_BUTTON4 = 3

    external fun boot(): Int
    external fun load(bios: ByteArray, cart: ByteArray)
    external fun frame(): Int
    external fun audio(out: ShortArray, n: Int)
    external fun vectors(out: IntArray): Int
    external fun input(key: Int, value: Int)
    external fun stat(which: Int): Double
}
