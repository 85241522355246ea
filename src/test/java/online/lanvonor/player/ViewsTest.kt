/*
 * Robolectric tests with native graphics that check which texts a footer view shows and which
 * entries a side playback region starts. The footer test updates the view from one JSON bundle and
 * checks PlayerHost.shown before and after its weather ages. The playback tests copy files into a
 * fresh ContentStore, start a SideRegion whose callback records each started name, and step time
 * with run before asserting the recorded order.
 */
package online.lanvonor.player

import android.graphics.Bitmap
import android.os.Looper
import android.widget.FrameLayout
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The lower bar's texts, and SideRegion's playback through the media3 stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single worker keeps its tasks in order, so the empty task that run submits and awaits
     * returns only after all earlier decoding has finished.
     */
    private val decoder = Executors.newSingleThreadExecutor()

    @Test fun footerShowsUnsyncedClockStaleWeatherAndHeadlinePages() {
        val now = 1_800_000_000_000
        // Weather 16 minutes old (960,000 ms) is expected to still show 30 °C, marked Dados
        // antigos.
        val weather = JSONObject().put("temperature", 30.4).put("fetchedAt", now - 16 * 60_000)
        val bar = JSONObject().put("newsEnabled", true).put("weather", weather)
            .put("settings", JSONObject().put("showTemperature", true).put("city", JSONObject().put("name", "Recife")))
            .put("news", JSONObject().put("fetchedAt", now).put("source", "Rádio").put("category", "Esporte")
                .put("items", JSONArray().put(JSONObject().put("title", "Time da casa vence o clássico por dois a zero"))))
        val footer = ModernFooter(context).apply { configure(bar, "Loja", 120) }
        footer.update(bar, now, 0, false)
        assertTrue(PlayerHost.shown(footer).containsAll(listOf("text: Loja", "text: Recife  ·  30 °C · Dados antigos",
            "text: Time da casa vence o", "text: ESPORTE · Rádio · 1/2", "text: —:—:—", "text: Sincronizando")))
        weather.put("fetchedAt", now - 3_600_000)
        footer.update(bar, now, 0, true)
        assertTrue(PlayerHost.shown(footer).containsAll(listOf("text: Recife · Temperatura indisponível", "text: 05:00:00")))
    }

    /**
     * Copies each file to its entry's asset path and starts a SideRegion over the entries; the
     * returned list is filled by the callback as run moves time on.
     */
    private fun play(vararg entries: Pair<Entry, File>): List<String> {
        val store = ContentStore(folder.newFolder())
        entries.forEach { (entry, source) -> source.copyTo(store.asset(entry)) }
        val started = mutableListOf<String>()
        SideRegion(context, FrameLayout(context), store, decoder, entries.map { it.first }) { started += it.name }.start()
        return started
    }

    private fun image() = folder.newFile().apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /** Moves device time on in 50 ms steps, letting the image decoder's thread finish its queue after each. */
    private fun run(milliseconds: Long) = repeat((milliseconds / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); decoder.submit {}.get() }

    @Test fun videosStartOnceAndAVideoDurationEntryAdvancesAtItsEnd() {
        val clip = File("src/test/resources/clip.mp4")
        val started = play(Entry("a".repeat(32), "Laço", "video/mp4", 4_000, -1) to clip,
            Entry("b".repeat(32), "Inteiro", "video/mp4", 1_000, -1, fullVideo = true) to clip,
            Entry("c".repeat(32), "Imagem", "image/png", 5_000, -1) to image())
        // 3,900 ms is just short of Laço's 4,000 ms, so only it has started.
        run(3_900)
        assertEquals(listOf("Laço"), started)
        // At 6,400 ms Inteiro has started but Imagem has not, though Inteiro's entry gives 1,000
        // ms: with fullVideo the clip's end, not that value, moves it on.
        run(2_500)
        assertEquals(listOf("Laço", "Inteiro"), started)
        run(1_000)
        assertEquals(listOf("Laço", "Inteiro", "Imagem"), started)
    }

    @Test fun anUnreadableVideoMovesOnToTheNextEntry() {
        // Text under a video/mp4 entry cannot be read as video, so Quebrado never appears and
        // Imagem starts within 1,500 ms, long before the 5,000 ms entry would end.
        val broken = folder.newFile().apply { writeText("not a video") }
        val started = play(Entry("a".repeat(32), "Quebrado", "video/mp4", 5_000, -1) to broken, Entry("b".repeat(32), "Imagem", "image/png", 5_000, -1) to image())
        run(1_500)
        assertEquals(listOf("Imagem"), started)
    }
}
