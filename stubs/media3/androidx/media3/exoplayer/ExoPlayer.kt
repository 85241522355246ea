// Stand-in for androidx.media3's ExoPlayer; the real library is not served from the registries
// reached here. It draws no frames: it reads an MP4's duration and video size from its header
// boxes, reports them after prepare, keeps the position on SystemClock and ends (or loops) at the
// duration. A file it cannot read is reported through onPlayerError.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import java.io.File
import java.io.RandomAccessFile

class ExoPlayer private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) { fun build() = ExoPlayer() }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var item: MediaItem? = null
    private var durationMs = 0L
    private var startedAt = -1L
    private var released = false
    var volume = 1f
    var repeatMode = Player.REPEAT_MODE_OFF
    /**
     * Setting this to false does not pause here, unlike ExoPlayer; the clock-based position keeps
     * running.
     */
    var playWhenReady = false
        set(value) { field = value; if (value) start() }
    val currentPosition: Long get() = when {
        startedAt < 0 || durationMs <= 0 -> 0L
        repeatMode == Player.REPEAT_MODE_ONE -> (SystemClock.elapsedRealtime() - startedAt) % durationMs
        else -> minOf(durationMs, SystemClock.elapsedRealtime() - startedAt)
    }
    private var size: VideoSize? = null
    private var error: PlaybackException? = null

    fun setVideoTextureView(@Suppress("UNUSED_PARAMETER") view: TextureView?) {}
    fun addListener(listener: Player.Listener) { listeners += listener }
    fun setMediaItem(value: MediaItem) { item = value }

    /**
     * ExoPlayer prepares asynchronously and reports a source error to listeners without waiting
     * for playback; this stub reads the header at once and holds any failure until playWhenReady
     * turns true.
     */
    fun prepare() {
        val path = item?.uri?.path
        runCatching { val (duration, video) = readHeader(File(path!!)); durationMs = duration; size = video }
            .onFailure { error = PlaybackException("Source error: $path", it) }
    }

    fun release() { released = true; handler.removeCallbacksAndMessages(null) }

    private fun start() {
        if (startedAt >= 0 || released) return
        error?.let { e -> handler.post { listeners.forEach { it.onPlayerError(e) } }; return }
        val video = size ?: return
        startedAt = SystemClock.elapsedRealtime()
        handler.post {
            listeners.forEach { it.onVideoSizeChanged(video) }
            listeners.forEach { it.onRenderedFirstFrame() }
        }
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (repeatMode == Player.REPEAT_MODE_ONE) { handler.postDelayed(this, durationMs); return }
                // Only STATE_ENDED is ever reported here; ExoPlayer also reports buffering and
                // ready states before it.
                listeners.forEach { it.onPlaybackStateChanged(Player.STATE_ENDED) }
            }
        }, durationMs)
    }

    private companion object {
        val containers = setOf("moov", "trak")

        /** Duration in ms from moov/mvhd and the first track size from moov/trak/tkhd. */
        fun readHeader(file: File): Pair<Long, VideoSize> = RandomAccessFile(file, "r").use { input ->
            var duration = -1L; var video: VideoSize? = null
            fun walk(start: Long, end: Long) {
                var at = start
                while (at + 8 <= end) {
                    input.seek(at)
                    var length = input.readInt().toLong() and 0xffffffffL
                    val type = ByteArray(4).also { input.readFully(it) }.toString(Charsets.US_ASCII)
                    var header = 8L
                    if (length == 1L) { length = input.readLong(); header = 16 } else if (length == 0L) length = end - at
                    require(length >= header && at + length <= end) { "Broken box $type" }
                    val version = if (type == "mvhd" || type == "tkhd") input.readUnsignedByte().also { input.skipBytes(3) } else 0
                    when (type) {
                        in containers -> walk(at + header, at + length)
                        "mvhd" -> {
                            input.skipBytes(if (version == 1) 16 else 8)
                            val scale = input.readInt().toLong()
                            val units = if (version == 1) input.readLong() else input.readInt().toLong() and 0xffffffffL
                            require(scale > 0); duration = units * 1000 / scale
                        }
                        "tkhd" -> if (video == null) {
                            input.skipBytes((if (version == 1) 32 else 20) + 52)
                            val width = input.readInt() ushr 16; val height = input.readInt() ushr 16
                            if (width > 0 && height > 0) video = VideoSize(width, height)
                        }
                    }
                    at += length
                }
            }
            walk(0, input.length())
            require(duration > 0 && video != null) { "No MP4 video header" }
            duration to video!!
        }
    }
}
