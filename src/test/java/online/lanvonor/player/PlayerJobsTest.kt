/*
 * Drives MainActivity end to end in Robolectric against a PlayerServer loaded with a copy of
 * stubs/data, and reads the results from the rendered screen and from the app's files. A test
 * edits the server's state.json or media, calls nextSync to reach the next 60-second sync, then
 * polls with until. Because until also sleeps in real time, the app's background threads get to
 * finish downloads, uploads and logo decoding between checks.
 */
package online.lanvonor.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.PlayerServer

/** The player's jobs through MainActivity against the server stand-in on the sample data. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerJobsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The same preference store MainActivity reads; serverUrl is written before each activity
     * starts.
     */
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("player", Context.MODE_PRIVATE)
    private lateinit var data: File
    private lateinit var server: PlayerServer
    /**
     * Media ids from the sample data, used here to name the files the content store keeps.
     */
    private val blue = "48d6215903dff56238e52e8891380c8f"
    private val orange = "fe01d67a002dfa0f3ac084298142eccd"
    private val widget = "aab92e69374e4c7b8c6741fe02e574b9"

    @Before fun serve() {
        // Copying the sample folder lets tests edit state and media without touching stubs/data.
        data = folder.newFolder(); File("stubs/data").copyRecursively(data, overwrite = true)
        server = PlayerServer(data.toPath(), 0).start()
        preferences.edit().putString("serverUrl", "https://127.0.0.1:${server.port()}").commit()
    }

    @After fun stop() = server.stop()

    /**
     * Gives the app a fixed token and writes that token's binding code where the server looks for
     * it, so the first sync is accepted.
     */
    private fun pair() { preferences.edit().putString("token", "tv-1").commit(); File(data, "paired.txt").writeText(binding("tv-1")) }
    /**
     * Reads state.json, applies the change and writes it back.
     */
    private fun state(change: JSONObject.() -> Unit) = File(data, "state.json").let { it.writeText(JSONObject(it.readText()).apply(change).toString()) }
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Sixty seconds of looper time fire the next repost of the sync runnable.
     */
    private fun nextSync() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

    /** Runs the main looper beside real time until check holds, for at most 30 s. */
    private fun until(check: () -> Boolean) {
        // Thirty seconds expressed in nanoseconds.
        val end = System.nanoTime() + 30_000_000_000
        while (!check()) { assertTrue("timed out", System.nanoTime() < end); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** Draws the screen (a WeatherCard describes itself as it draws) and lists what it shows. */
    private fun MainActivity.screen(): List<String> {
        val view = window.decorView
        // Draws only once the view has been laid out; WeatherCard fills in its description while
        // it draws, so the draw must come before reading.
        if (view.width > 0) view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        return PlayerHost.shown(view)
    }

    @Test fun pairingShowsTheCodeUntilTheServerPairsIt() {
        val tv = start().get()
        // No token is stored yet, so the app creates one and the server reports it as not
        // activated.
        until { tv.screen().any { it.startsWith("text: TV não ativada") } }
        val code = binding(preferences.getString("token", null)!!)
        assertTrue("text: TV não ativada\nCódigo: $code" in tv.screen())
        // Writing the shown code into paired.txt pairs the TV; the next sync then plays the
        // campaign.
        File(data, "paired.txt").writeText(code)
        nextSync()
        until { "shows: Campanha azul" in tv.screen() }
    }

    @Test fun syncStoresVerifiedMediaPrunesWhatLeftAndShowsInvalidEntries() {
        pair()
        val tv = start().get()
        val content = File(tv.filesDir, "content")
        until { File(content, "manifest.json").isFile }
        // Both the stored checksum and the stored file must match the server's media.
        assertEquals(sha256(File(data, "media/$blue")), File(content, "$blue.sha256").readText())
        assertEquals(sha256(File(data, "media/$blue")), sha256(File(content, "$blue.bin")))
        assertTrue(File(content, "$orange.bin").isFile && File(content, "$widget.bin").isFile)
        // Version 2 keeps only the first item, so the next sync prunes the other two assets.
        state { getJSONObject("playlist").apply { put("version", 2); put("items", JSONArray().put(getJSONArray("items").get(0))) } }
        nextSync()
        until { !File(content, "$orange.bin").exists() && !File(content, "$widget.bin").exists() }
        // A GIF type fails parsing; the error is shown while the previous snapshot keeps playing.
        state { getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("type", "image/gif") }
        nextSync()
        until { "text: Formato não suportado" in tv.screen() }
        assertTrue("shows: Campanha azul" in tv.screen())
    }

    @Test fun restartsOfflineFromTheSavedManifest() {
        pair()
        val first = start()
        until { File(first.get().filesDir, "content/manifest.json").isFile }
        // With the first activity destroyed and the server gone, the second start can only use the
        // saved manifest.
        first.pause().stop().destroy(); server.stop()
        val tv = start().get()
        until { tv.screen().containsAll(listOf("shows: Campanha azul", "shows: Cardápio")) }
    }

    @Test fun splitLayoutPlaysTheSideColumnAndTheMainRegionRotates() {
        pair()
        val tv = start().get()
        until { tv.screen().containsAll(listOf("shows: Campanha azul", "shows: Cardápio")) }
        // The main region rotates to the weather widget while the side column keeps its item.
        until { tv.screen().any { it.startsWith("shows: Previsão do tempo") } && "shows: Campanha azul" !in tv.screen() }
        // Switching to the full layout hides the side column.
        state { getJSONObject("playlist").put("layout", "full") }
        nextSync()
        until { "shows: Cardápio" !in tv.screen() }
    }

    @Test fun weatherWidgetShowsTheStoredWidgetAndFollowsItsRefresh() {
        pair()
        // Keeps only the second playlist item.
        state { getJSONObject("playlist").put("items", JSONArray().put(getJSONObject("playlist").getJSONArray("items").get(1))) }
        val tv = start().get()
        until { "shows: Previsão do tempo em São Paulo, 24 graus, Parcialmente nublado" in tv.screen() }
        // The widget is fetched again on every sync, so a changed temperature shows without a new
        // playlist version.
        File(data, "media/$widget").let { it.writeText(it.readText().replace("\"temperature\": 24.4", "\"temperature\": 31")) }
        nextSync()
        until { "shows: Previsão do tempo em São Paulo, 31 graus, Parcialmente nublado" in tv.screen() }
    }

    @Test fun lowerBarShowsTheTrimmedLogoWeatherAndRotatingHeadlines() {
        pair()
        val tv = start().get()
        until { tv.screen().containsAll(listOf("shows: Logo do cliente", "text: São Paulo  ·  24 °C")) }
        val found = ArrayList<View>().also { tv.window.decorView.findViewsWithText(it, "Logo do cliente", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        val logo = (found.single() as ImageView).drawable as BitmapDrawable
        // The trimmed logo is 64 by 34 pixels.
        assertEquals(64 to 34, logo.bitmap.width to logo.bitmap.height)
        until { tv.screen().any { it.startsWith("text: Parque municipal") } && tv.screen().any { it.startsWith("text: CIDADE · Agência Local") } }
        until { tv.screen().any { it.startsWith("text: Feira de ciências") } }
        // Without a logo the bar shows no image, but the display name "Recepção" stays.
        state { getJSONObject("lowerBar").remove("logo") }
        nextSync()
        until { "text: Recepção" in tv.screen() && "shows: Logo do cliente" !in tv.screen() }
    }

    @Test fun playedItemsReachTheServerAndLeaveTheQueue() {
        pair()
        val tv = start().get()
        val queue = EventStore(File(tv.filesDir, "events.json"))
        // Waits until at least one play has been queued before the next sync uploads it.
        until { queue.count() > 0 }
        nextSync()
        val log = File(data, "events.log")
        fun ids(text: String) = Regex("\"eventId\":\"([^\"]+)\"").findAll(text).map { it.groupValues[1] }.toSet()
        // Done once no id still in the queue appears in the server's log, meaning every logged
        // event was acknowledged locally.
        until { log.isFile && ids(queue.read().toString()).none { it in ids(log.readText()) } }
        // The logged event carries the media id and the sample playlist's id.
        assertTrue(log.readText().contains("\"mediaId\":\"$blue\",\"playlistId\":\"d2cb1ebf7e72e3749053af2966d8946c\""))
    }

    @Test fun accessExpiryStopsPlaybackUntilALaterDateArrives() {
        pair()
        // Access ends ten seconds after start, so the one-second tick stops playback while the
        // test is running.
        state { put("accessUntil", System.currentTimeMillis() + 10_000) }
        val tv = start().get()
        until { "shows: Campanha azul" in tv.screen() }
        until { "text: Acesso expirado" in tv.screen() }
        // Both regions are stopped, not just hidden behind the banner.
        assertFalse(tv.screen().any { it.startsWith("shows: Campanha") || it == "shows: Cardápio" })
        // A later accessUntil takes effect at the next sync, which rebuilds the regions and clears
        // the banner.
        state { put("accessUntil", System.currentTimeMillis() + 3_600_000) }
        nextSync()
        until { "shows: Campanha azul" in tv.screen() && "text: Acesso expirado" !in tv.screen() }
    }
}
