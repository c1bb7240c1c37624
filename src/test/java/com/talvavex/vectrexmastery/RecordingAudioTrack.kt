package com.talvavex.vectrexmastery

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack, keeping the 16-bit samples written to it (its own shadow drops them). */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        written += data.copyOfRange(offset, offset + size)
        return size
    }

    companion object {
        val written = CopyOnWriteArrayList<ShortArray>()
    }
}
