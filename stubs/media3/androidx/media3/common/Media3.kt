// Stand-in for the androidx.media3 common classes that SideRegion calls; the real library is not
// served from the registries reached here. Only the members the player uses are present.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri?) {
    class Builder {
        private var uri: Uri? = null
        fun setUri(value: Uri) = apply { uri = value }
        fun setMimeType(@Suppress("UNUSED_PARAMETER") value: String?) = this
        fun build() = MediaItem(uri)
    }
}

class PlaybackException(message: String, cause: Throwable?) : Exception(message, cause)

class VideoSize(val width: Int, val height: Int, val pixelWidthHeightRatio: Float = 1f)

interface Player {
    interface Listener {
        fun onRenderedFirstFrame() {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }
    companion object {
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
    }
}
