/*
 * Plays a list of entries in one FrameLayout on the main thread. play takes the next entry, shows
 * a weather card, a decoded image or a muted video, and schedules the next play. Each play and
 * stop bumps generation, so late callbacks from decoders, listeners and card refreshes that belong
 * to an older entry do nothing. A one-second watchdog retries stalled videos, and stop releases
 * everything.
 */
package online.lanvonor.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class SideRegion(
    private val context: Context,
    private val frame: FrameLayout,
    private val content: ContentStore,
    private val images: ExecutorService,
    private val entries: List<Entry>,
    private val onStarted: (Entry) -> Unit,
) {
    private val ui = Handler(Looper.getMainLooper())
    private var active = false
    /**
     * play captures this value as own, and async work compares against it before touching the
     * frame.
     */
    private var generation = 0
    /**
     * Taken modulo entries.size, so three entries play in the order 0, 1, 2, 0.
     */
    private var index = 0
    private var player: ExoPlayer? = null
    private var view: TextureView? = null
    private var width = 0f
    private var height = 0f
    /**
     * Elapsed time when the video position last moved, paired with the last position seen; play
     * resets both for each video.
     */
    private var progress = 0L
    private var position = 0L
    private val advance = Runnable { play() }
    // Restarts playback when the position has not moved for 12 seconds.
    private val watch = object : Runnable {
        override fun run() {
            if (!active) return
            player?.let {
                val now = it.currentPosition
                // A change of 200 ms or less does not count as progress.
                if (kotlin.math.abs(now - position) > 200) { position = now; progress = SystemClock.elapsedRealtime() }
                // retry sets player to null, so this check stays idle until the next video starts.
                if (SystemClock.elapsedRealtime() - progress > 12_000) retry()
            }
            ui.postDelayed(this, 1_000)
        }
    }

    init {
        frame.clipChildren = true
        frame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resize() }
    }

    fun start() {
        // The empty check keeps the modulo in play from dividing by zero.
        if (active || entries.isEmpty()) return
        active = true
        play()
        ui.post(watch)
    }

    fun stop() {
        active = false
        generation++
        ui.removeCallbacks(advance)
        ui.removeCallbacks(watch)
        player?.release()
        player = null
        view = null
        frame.removeAllViews()
    }

    private fun resize() {
        val v = view ?: return
        if (width <= 0f || height <= 0f) return
        // A 1920x1080 video in a 960x1080 frame gets scale 0.5 and is shown at 960x540, centered.
        val scale = minOf(frame.width / width, frame.height / height)
        v.layoutParams = FrameLayout.LayoutParams((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), Gravity.CENTER)
    }

    private fun retry() {
        player?.release()
        player = null
        view = null
        ui.removeCallbacks(advance)
        // A failing entry is skipped after one second when there are others; a single entry is
        // tried again after 15 seconds.
        ui.postDelayed(advance, if (entries.size > 1) 1_000L else 15_000L)
    }

    private fun play() {
        if (!active) return
        generation++
        val own = generation
        player?.release(); player = null; view = null
        frame.removeAllViews()
        val entry = entries[index++ % entries.size]
        if (entry.dynamic) {
            // Missing widget data shows as an empty object; the runnable below refreshes the card
            // each second until the generation changes.
            val card = WeatherCard(context, content.widget(entry) ?: JSONObject(), System.currentTimeMillis())
            frame.addView(card, FrameLayout.LayoutParams(-1, -1))
            onStarted(entry)
            ui.postDelayed(object : Runnable {
                override fun run() {
                    if (!active || own != generation) return
                    card.update(content.widget(entry) ?: JSONObject(), System.currentTimeMillis()); ui.postDelayed(this, 1_000)
                }
            }, 1_000)
        } else if (entry.type.startsWith("image/")) {
            // Decoding runs off the main thread, and the result is posted back so the generation
            // check can drop an outdated bitmap.
            images.execute {
                val bitmap = runCatching {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(content.asset(entry).path, options)
                    // Downsample by powers of two until the image fits 640x1080.
                    var sample = 1
                    // For a 2560x1440 image the loop stops at sample 4, giving 640x360.
                    while (options.outWidth / sample > 640 || options.outHeight / sample > 1080) sample *= 2
                    BitmapFactory.decodeFile(content.asset(entry).path, BitmapFactory.Options().apply { inSampleSize = sample })
                }.getOrNull()
                ui.post {
                    if (!active || own != generation) return@post
                    // A decode that throws or returns null both arrive here as null.
                    if (bitmap == null) { retry(); return@post }
                    val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(bitmap); contentDescription = entry.name }
                    frame.addView(image, FrameLayout.LayoutParams(-1, -1))
                    onStarted(entry)
                }
            }
        } else {
            val texture = TextureView(context)
            view = texture
            // Cleared so resize ignores the new view until this video reports its size.
            width = 0f; height = 0f
            frame.addView(texture, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            var recorded = false
            player = ExoPlayer.Builder(context).build().apply {
                volume = 0f
                // Full videos play once and end on STATE_ENDED; all others loop until the duration
                // timer fires.
                repeatMode = if (entry.fullVideo) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
                setVideoTextureView(texture)
                addListener(object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        if (active && own == generation && !recorded) { recorded = true; onStarted(entry) }
                    }
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        width = videoSize.width * videoSize.pixelWidthHeightRatio
                        height = videoSize.height.toFloat()
                        resize()
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // Posting lets this callback return before play releases the player.
                        if (state == Player.STATE_ENDED && entry.fullVideo && active && own == generation) { ui.removeCallbacks(advance); ui.post(advance) }
                    }
                    override fun onPlayerError(error: PlaybackException) { if (active && own == generation) retry() }
                })
                setMediaItem(MediaItem.Builder().setUri(Uri.fromFile(content.asset(entry))).setMimeType(entry.type).build())
                prepare(); playWhenReady = true
            }
            progress = SystemClock.elapsedRealtime(); position = 0L
        }
        ui.removeCallbacks(advance)
        // Full videos get no timer; only STATE_ENDED or retry moves past them.
        if (!entry.fullVideo) ui.postDelayed(advance, entry.durationMs)
    }
}
