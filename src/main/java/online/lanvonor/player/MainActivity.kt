/*
 * Runs the player screen: it reuses or creates a device token, shows whatever content was restored
 * from local storage, then polls the server every 60 seconds on a single worker thread and
 * refreshes the footer and the access check every second on the main thread. Each sync fetches the
 * state, stores its media, uploads queued play events and posts the outcome back to the main
 * thread. There, show() rebuilds the playback regions only when the snapshot signature changes.
 * Logo decoding runs on a separate image thread. The fields holding playback state are assigned
 * only on the main thread.
 */
package online.lanvonor.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Two separate single-thread executors, so a slow logo decode does not hold up a sync and
     * syncs never run in parallel with each other.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val images = Executors.newSingleThreadExecutor()
    /**
     * Baseline for the uptime passed to the footer on every tick.
     */
    private val started = SystemClock.elapsedRealtime()
    private lateinit var token: String
    private lateinit var api: PlayerApi
    private lateinit var content: ContentStore
    private lateinit var events: EventStore
    private lateinit var mainFrame: FrameLayout
    private lateinit var sideFrame: FrameLayout
    private lateinit var footer: ModernFooter
    private lateinit var status: TextView
    /** The newest state from the server; before the first answer the restored manifest stands in. */
    private var root: JSONObject? = null
    /**
     * The snapshot last passed to show(); tick reads its lowerBar, and expired() falls back to its
     * root.
     */
    private var current: Snapshot? = null
    /**
     * Signature of the snapshot whose regions are running, or null once they are stopped, which
     * forces the next show() to rebuild them.
     */
    private var playing: String? = null
    private var regions = emptyList<SideRegion>()
    private var logoId: String? = null
    /**
     * Turns true with the first server answer, even one that Snapshot.parse later rejects, and
     * never turns back.
     */
    private var clockSynced = false
    /**
     * Reposts itself right after handing work to the worker, so a sync that runs past 60 seconds
     * leaves the next one queued behind it rather than overlapping.
     */
    private val sync = object : Runnable { override fun run() { worker.execute(::syncOnce); ui.postDelayed(this, 60_000) } }
    private val tick = object : Runnable {
        override fun run() {
            current?.root?.optJSONObject("lowerBar")?.let { footer.update(it, System.currentTimeMillis(), SystemClock.elapsedRealtime() - started, clockSynced) }
            // Expiry is checked only while something plays, so the expiry status is set once, when
            // playback stops.
            if (playing != null && expired()) { stopRegions(); status("Acesso expirado") }
            ui.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("player", Context.MODE_PRIVATE)
        // The token is created on first launch and saved, so the same token is used on every later
        // start.
        token = preferences.getString("token", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
        // A serverUrl saved in preferences overrides the build default.
        api = PlayerApi(preferences.getString("serverUrl", null) ?: BuildConfig.SERVER_URL)
        content = ContentStore(File(filesDir, "content"))
        events = EventStore(File(filesDir, "events.json"))
        mainFrame = FrameLayout(this); sideFrame = FrameLayout(this).apply { visibility = View.GONE }
        footer = ModernFooter(this).apply { visibility = View.GONE }
        status = TextView(this).apply { textSize = 24f; setTextColor(Color.WHITE); setBackgroundColor(0xb0000000.toInt()); setPadding(24, 16, 24, 16); visibility = View.GONE }
        val row = LinearLayout(this).apply {
            // Width -1 is MATCH_PARENT; weights 3 and 1 give the main region three quarters of the
            // row whenever the side frame is visible.
            addView(mainFrame, LinearLayout.LayoutParams(0, -1, 3f)); addView(sideFrame, LinearLayout.LayoutParams(0, -1, 1f))
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
            // The footer starts at zero height; show() sets its real height.
            addView(row, LinearLayout.LayoutParams(-1, 0, 1f)); addView(footer, LinearLayout.LayoutParams(-1, 0))
        }
        // The status text overlays the top of the screen instead of taking layout space.
        setContentView(FrameLayout(this).apply { addView(column, FrameLayout.LayoutParams(-1, -1)); addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.TOP)) })
        // Showing the restored manifest before any network call lets the player start offline.
        content.restore()?.let(::show)
        ui.post(sync); ui.post(tick)
    }

    override fun onDestroy() {
        // Callbacks go first so no new sync is queued; shutdownNow then interrupts a running sync,
        // and its late result is dropped by the isDestroyed check.
        ui.removeCallbacks(sync); ui.removeCallbacks(tick); stopRegions()
        worker.shutdownNow(); images.shutdownNow()
        super.onDestroy()
    }

    private fun syncOnce() {
        var state: JSONObject? = null
        val outcome = runCatching {
            // state is stored outside the lambda before parsing, so a state that parse rejects
            // still reaches root, and with it expired(), on the main thread.
            state = api.json("/api/player", token).also(content::updatePolicy)
            val snapshot = Snapshot.parse(state!!)
            content.prepare(snapshot) { item, file -> api.download(item, token, file) }
            // Dynamic items are fetched again on every sync, even when the snapshot is otherwise
            // unchanged.
            snapshot.items.filter { it.dynamic }.forEach { content.updateWidget(it, api.photo("/media/${it.id}", token)) }
            content.prune(snapshot.assets.map { it.id }.toSet())
            snapshot
        }
        val sent = runCatching {
            // Drains the queue one batch at a time until pending() is empty; a batch is
            // acknowledged only after its POST returns, so a failing POST ends the loop and leaves
            // that batch queued for the next sync.
            generateSequence { events.pending().takeIf { it.isNotEmpty() } }.forEach { batch ->
                api.json("/api/events", token, JSONObject().put("events", JSONArray(batch)))
                batch.forEach { events.acknowledge(it.optString("eventId")) }
            }
        }
        ui.post {
            // The worker can finish after the activity is gone.
            if (isDestroyed) return@post
            state?.let { root = it; clockSynced = true }
            // A content failure outranks an event-upload failure; with neither, status(null) hides
            // the banner. A failed content step also skips show(), so the previous snapshot keeps
            // playing.
            val failure = outcome.exceptionOrNull() ?: sent.exceptionOrNull()
            // The not-activated case adds the pairing code that binding derives from the token.
            status(failure?.let { if (it.message == "TV não ativada") "TV não ativada\nCódigo: ${binding(token)}" else it.message ?: it.toString() })
            outcome.getOrNull()?.let(::show)
        }
    }

    private fun status(text: String?) { status.text = text.orEmpty(); status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE }

    private fun expired() = (root ?: current?.root)?.opt("accessUntil").let { it is Number && it.toLong() < System.currentTimeMillis() }

    private fun stopRegions() { regions.forEach(SideRegion::stop); regions = emptyList(); playing = null }

    private fun show(snapshot: Snapshot) {
        current = snapshot
        // Expiry is checked before the signature; because stopRegions clears playing, renewed
        // access rebuilds the regions even for the same snapshot.
        if (expired()) { stopRegions(); status("Acesso expirado") }
        else if (snapshot.signature != playing) {
            stopRegions()
            val split = snapshot.playlist.optString("layout") == "split"
            sideFrame.visibility = if (split) View.VISIBLE else View.GONE
            // The side region exists only for the split layout, and both regions report plays
            // through played().
            regions = listOfNotNull(SideRegion(this, mainFrame, content, images, snapshot.items, ::played),
                if (split) SideRegion(this, sideFrame, content, images, snapshot.sideItems, ::played) else null)
            regions.forEach(SideRegion::start)
            playing = snapshot.signature
        }
        val bar = snapshot.root.optJSONObject("lowerBar")
        footer.visibility = if (bar != null) View.VISIBLE else View.GONE
        if (bar == null) return
        // The bar height is a percentage of the screen height, 14 by default: a 1080-pixel screen
        // with height 14 gives 1080 * 14 / 100 = 151 pixels.
        val height = resources.displayMetrics.heightPixels * bar.optInt("height", 14) / 100
        footer.configure(bar, snapshot.root.optJSONObject("display")?.optString("name").orEmpty(), height)
        footer.layoutParams = footer.layoutParams.apply { this.height = height }
        val logo = snapshot.logo
        // An unchanged logo id, including null to null, skips the reload.
        if (logo?.id == logoId) return
        // logoId is set before the async decode, and the post below compares against it, so a
        // decode that finishes after a newer logo was chosen is discarded.
        logoId = logo?.id
        if (logo == null) { footer.setLogo(null); return }
        images.execute {
            val bitmap = runCatching {
                // A file that fails to decode makes this block throw, so the footer receives a
                // null bitmap.
                val full = BitmapFactory.decodeFile(content.asset(logo).path)
                val bounds = logoBounds(full.width, full.height) { x, y -> full.getPixel(x, y) }
                Bitmap.createBitmap(full, bounds.left, bounds.top, bounds.width, bounds.height)
            }.getOrNull()
            ui.post { if (logoId == logo.id) footer.setLogo(bitmap) }
        }
    }

    private fun played(entry: Entry) {
        // A random eventId per play lets acknowledge() remove exactly the events the server
        // accepted.
        events.enqueue(JSONObject().put("eventId", UUID.randomUUID().toString()).put("mediaId", entry.id).put("playlistId", current?.id).put("at", System.currentTimeMillis()))
    }
}
