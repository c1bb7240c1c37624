package com.talvavex.vectrexmastery

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the console core for one stage at a time: boots the BIOS and the stage's ROM, runs 50
 * frames a second off the main thread, publishes each [Frame] and plays the core's samples
 * through an AudioTrack unless muted.
 */
class Engine(private val context: Context, private val scope: CoroutineScope) {
    private val frames = MutableStateFlow(Frame(IntArray(0), 0, 0, 0))
    val frame: StateFlow<Frame> = frames
    private var job: Job? = null
    @Volatile private var muted = false

    /** Restarts the core on [stage]; the previous run ends before the new one boots. */
    fun start(stage: Stage) {
        val previous = job
        job = scope.launch(Dispatchers.Default) {
            previous?.cancelAndJoin()
            run(stage)
        }
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    /** Sends a stick axis (4, 5: 0..255) or a button (0..3: 1 down, 0 up) to the core. */
    fun input(key: Int, value: Int) = Vecx.input(key, value)

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Stops the run for good; its audio track is released as the run ends. */
    fun dispose() = stop()

    private suspend fun run(stage: Stage) {
        val bios = context.assets.open("roms/bios.bin").use { it.readBytes() }
        val cart = context.assets.open("roms/" + stage.rom).use { it.readBytes() }
        Vecx.load(bios, cart)
        Vecx.boot()
        val vec = IntArray(Vecx.MAX_VEC * 5)
        val samples = ShortArray(Vecx.SAMPLES_PER_FRAME)
        val track = AudioTrack.Builder()
            .setAudioFormat(AudioFormat.Builder().setSampleRate(Vecx.SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(Vecx.SAMPLES_PER_FRAME * 2 * 8)
            .build()
        track.play()
        try {
            while (currentCoroutineContext().isActive) {
                val began = System.nanoTime()
                val cycles = Vecx.frame()
                val count = Vecx.vectors(vec)
                frames.value = Frame(vec.copyOf(count * 5), count, cycles, Vecx.stat(STAT_RAM).toInt())
                Vecx.audio(samples, samples.size)
                if (!muted) track.write(samples, 0, samples.size)
                // 50 frames a second: 20 ms a frame, less the time this one took
                delay(FRAME_MS - (System.nanoTime() - began) / 1_000_000)
            }
        } finally {
            track.release()
        }
    }

    private companion object {
        const val FRAME_MS = 1000L / (Vecx.SAMPLE_RATE / Vecx.SAMPLES_PER_FRAME)
        const val STAT_RAM = 0 // Vecx.stat: RAM bytes in use
    }
}
