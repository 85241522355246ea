/*
 * Checks pure rules without a running activity. root builds a paired state holding a full-layout
 * playlist, and entry builds an item whose id is one letter repeated 32 times, with a 5-second
 * duration and a size only when one is given. ContentStore and EventStore run on temporary
 * folders. Snapshot.parse, the headline and story helpers, logo trimming and the file comparator
 * are each called directly with worked inputs.
 */
package online.lanvonor.player

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules the jobs rest on: content store, event queue, state parsing, lower bar logic, file order. */
class RulesTest {
    @get:Rule val folder = TemporaryFolder()

    private fun id(c: Char) = "$c".repeat(32)
    /**
     * A negative size means the item carries no "size" field at all.
     */
    private fun entry(c: Char, type: String = "image/png", size: Long = -1) =
        JSONObject().put("mediaId", id(c)).put("type", type).put("duration", 5).apply { if (size >= 0) put("size", size) }
    private fun root(vararg items: JSONObject) = JSONObject().put("paired", true)
        .put("playlist", JSONObject().put("id", id('f')).put("version", 1).put("layout", "full").put("items", JSONArray(items.toList())))

    @Test fun restoreNeedsEveryAssetWholeAndUnchanged() {
        val store = ContentStore(folder.newFolder())
        // The declared size 5 matches the five characters written.
        store.prepare(Snapshot.parse(root(entry('a', size = 5)))) { _, file -> file.writeText("image") }
        assertNotNull(store.restore())
        val asset = File(store.directory, "${id('a')}.bin")
        // Same length but different bytes fails restore; a longer file also fails; the original
        // text passes again.
        asset.writeText("IMAGE")
        assertNull(store.restore())
        asset.writeText("images")
        assertNull(store.restore())
        asset.writeText("image")
        assertNotNull(store.restore())
    }

    @Test fun widgetsMustBeJsonOfAKnownKind() {
        val store = ContentStore(folder.newFolder())
        val snapshot = Snapshot.parse(root(entry('d', WIDGET)))
        // A widget of kind "video" is rejected, while kind "weather" is accepted.
        val failure = assertThrows(IllegalArgumentException::class.java) { store.prepare(snapshot) { _, file -> file.writeText("""{"kind": "video"}""") } }
        assertEquals("Conteúdo dinâmico inválido", failure.message)
        store.prepare(snapshot) { _, file -> file.writeText("""{"kind": "weather"}""") }
        // Invalid JSON in an update throws and leaves the stored weather widget in place.
        assertThrows(IllegalArgumentException::class.java) { store.updateWidget(snapshot.items[0], "{".toByteArray()) }
        assertEquals("weather", store.widget(snapshot.items[0])!!.getString("kind"))
    }

    @Test fun noManifestUntilEveryAssetPasses() {
        val store = ContentStore(folder.newFolder())
        val snapshot = Snapshot.parse(root(entry('a', size = 3), entry('b', size = 3)))
        // Item b gets 2 of its 3 declared bytes; afterwards neither a manifest nor b's .part file
        // may remain.
        val failure = assertThrows(IllegalArgumentException::class.java) { store.prepare(snapshot) { item, file -> file.writeText(if (item.id == id('a')) "abc" else "ab") } }
        assertEquals("Download incompleto", failure.message)
        assertFalse(File(store.directory, "manifest.json").exists() || File(store.directory, "${id('b')}.part").exists())
    }

    @Test fun pruneKeepsTheManifestsAndInFlightFiles() {
        val store = ContentStore(folder.newFolder())
        store.prepare(Snapshot.parse(root(entry('a')))) { _, file -> file.writeText("a") }
        val stray = File(store.directory, "${id('c')}.bin").apply { writeText("c") }
        var partialKept = false
        // prune() runs mid-download with an empty keep set, and error("offline") then aborts
        // prepare. The partial file, stored asset a and the manifest survive, while the stray .bin
        // is removed.
        runCatching { store.prepare(Snapshot.parse(root(entry('b')))) { _, file -> file.writeText("b"); store.prune(emptySet()); partialKept = file.exists(); error("offline") } }
        assertTrue(partialKept)
        assertFalse(stray.exists())
        assertTrue(File(store.directory, "${id('a')}.bin").exists())
    }

    @Test fun eventQueueKeepsTheNewestFiveThousandAndAcknowledgesEveryCopy() {
        // A queue of 5000 events takes one more: the oldest, e0, is dropped and counted, and
        // pending() returns the 25 oldest remaining, e1 to e25.
        val full = folder.newFile().apply { writeText(JSONObject().put("events", JSONArray((0 until 5000).map { JSONObject().put("eventId", "e$it") })).toString()) }
        val events = EventStore(full)
        events.enqueue(JSONObject().put("eventId", "new"))
        assertEquals(5000, events.count())
        assertEquals(1, events.read().getInt("dropped"))
        assertEquals((1..25).map { "e$it" }, events.pending().map { it.getString("eventId") })
        val small = EventStore(File(folder.root, "events.json"))
        // Duplicate ids are queued, and one acknowledge removes every copy of x.
        listOf("x", "y", "x").forEach { small.enqueue(JSONObject().put("eventId", it)) }
        small.acknowledge("x")
        assertEquals(listOf("y"), small.pending().map { it.getString("eventId") })
    }

    @Test fun parseRejectsWhatThePlayerCannotPlay() {
        fun rejects(message: String, change: JSONObject.() -> Unit) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { Snapshot.parse(root(entry('a')).apply(change)) }.message)
        val playlist: JSONObject.() -> JSONObject = { getJSONObject("playlist") }
        val item: JSONObject.() -> JSONObject = { playlist().getJSONArray("items").getJSONObject(0) }
        // The message Kotlin's require gives when no message is supplied.
        val failed = "Failed requirement."
        rejects("TV não ativada") { put("paired", false) }
        rejects("Formato não suportado") { item().put("type", "image/gif") }
        // Each change below breaks one rule: an upper-case id, version 0, an unknown layout, no
        // items, 41 side items, a widget in the side column, a short id, a fractional duration, an
        // oversized item, a video duration mode on an image, and a logo that is a video or over 5
        // MiB.
        rejects(failed) { playlist().put("id", "F".repeat(32)) }
        rejects(failed) { playlist().put("version", 0) }
        rejects(failed) { playlist().put("layout", "grid") }
        rejects(failed) { playlist().put("items", JSONArray()) }
        rejects(failed) { playlist().put("sideItems", JSONArray((0..40).map { entry('b') })) }
        rejects(failed) { playlist().put("sideItems", JSONArray().put(entry('d', WIDGET))) }
        rejects(failed) { item().put("mediaId", "abc") }
        rejects(failed) { item().put("duration", 0.5) }
        rejects(failed) { item().put("size", MAX_MEDIA_BYTES + 1) }
        rejects(failed) { item().put("durationMode", "video") }
        rejects(failed) { put("lowerBar", JSONObject().put("logo", entry('e', "video/mp4"))) }
        rejects(failed) { put("lowerBar", JSONObject().put("logo", entry('e', size = 5L * 1024 * 1024 + 1))) }
    }

    @Test fun parseReadsEntriesTheLogoAndSharedAssetsOnce() {
        val logo = entry('e').apply { remove("duration") }
        // A 2.5-second duration becomes 2500 ms. With no size the entry holds -1, and a missing
        // title becomes "Conteúdo".
        val root = root(entry('a', "video/mp4").put("duration", 2.5).put("durationMode", "video"))
            .put("lowerBar", JSONObject().put("logo", logo))
        root.getJSONObject("playlist").put("layout", "split").put("sideItems", JSONArray().put(entry('a')))
        val snapshot = Snapshot.parse(root)
        assertEquals(Entry(id('a'), "Conteúdo", "video/mp4", 2500, -1, true), snapshot.items.single())
        // Asset a appears in both columns yet is listed once, before the logo.
        assertEquals(listOf(id('a'), id('e')), snapshot.assets.map { it.id })
        // Parsing leaves the input JSON unchanged.
        assertFalse(logo.has("duration"))
    }

    @Test fun headlinesAreCutAtASpaceOrHardAtTheLimit() {
        // Text is trimmed, and a 44-character headline with limit 24 splits at the last space that
        // fits.
        assertEquals(listOf("Chuva forte"), headlineParts("  Chuva forte  "))
        assertEquals(listOf("Prefeitura anuncia obras", "no centro da cidade"), headlineParts("Prefeitura anuncia obras no centro da cidade", 24))
        // A run with no space is cut hard at 24 characters, even though the second argument is 10.
        assertEquals(listOf("a".repeat(24), "a".repeat(6)), headlineParts("a".repeat(30), 10))
        // The only space comes too early, so the cut falls hard after 24 characters.
        assertEquals(listOf("ab " + "c".repeat(21), "c".repeat(9)), headlineParts("ab " + "c".repeat(30), 24))
    }

    @Test fun newsStoriesFollowTheAgeWindowAndRotate() {
        val now = 1_800_000_000_000
        fun news(age: Long, vararg titles: String) = JSONObject().put("fetchedAt", now - age).put("items", JSONArray(titles.map { JSONObject().put("title", it) }))
        val fresh = news(0, "Primeira", " ", "Segunda")
        // With news switched off, a batch fetched over a minute in the future, or one 24 hours
        // old, no story is given.
        assertNull(footerStory(fresh, false, now, 0, 10))
        assertNull(footerStory(news(-60_001, "Futura"), true, now, 0, 10))
        assertNull(footerStory(news(24 * 3_600_000, "Velha"), true, now, 0, 10))
        // Blank titles are skipped; with 10 as the last argument the story changes at 10,000 ms
        // and wraps back to the first at 20,000 ms.
        assertEquals(FooterStory("Primeira", "Notícias", "NOTÍCIAS", false), footerStory(fresh, true, now, 9_999, 10))
        assertEquals("Segunda", footerStory(fresh, true, now, 10_000, 10)!!.title)
        assertEquals("Primeira", footerStory(fresh, true, now, 20_000, 10)!!.title)
        // At 8,000 ms with 1 the second story shows, and at 48,000 ms with seven titles and 8 the
        // rotation is back at "1".
        assertEquals("Segunda", footerStory(fresh, true, now, 8_000, 1)!!.title)
        assertEquals("1", footerStory(news(0, "1", "2", "3", "4", "5", "6", "7"), true, now, 6 * 8_000, 8)!!.title)
        // A batch fetched just over 15 minutes ago is still shown but marked stale.
        assertTrue(footerStory(news(15 * 60_000 + 1, "Antiga"), true, now, 0, 10)!!.stale)
    }

    @Test fun logoTrimsTransparentOrAllWhiteMarginsWithPadding() {
        val red = 0xffc81e3c.toInt(); val white = -1
        // The mark is 40 by 20 pixels starting at (20, 10).
        fun mark(x: Int, y: Int) = x in 20..59 && y in 10..29
        // Transparent or all-white margins are trimmed with one pixel of padding on each side:
        // left 19, top 9, width 42, height 22.
        assertEquals(LogoBounds(19, 9, 42, 22), logoBounds(100, 50) { x, y -> if (mark(x, y)) red else 0 })
        assertEquals(LogoBounds(19, 9, 42, 22), logoBounds(100, 50) { x, y -> if (mark(x, y)) red else white })
        // A coloured corner pixel leaves nothing to trim, so the whole image is kept.
        assertEquals(LogoBounds(0, 0, 100, 50), logoBounds(100, 50) { x, y -> if (mark(x, y) || (x == 99 && y == 49)) red else white })
        // A fully transparent image keeps its full size.
        assertEquals(LogoBounds(0, 0, 10, 10), logoBounds(10, 10) { _, _ -> 0 })
    }

    @Test fun filesSortOldestFirst() {
        val files = listOf("nova", "antiga", "media").map { folder.newFile(it) }
        // Modification times are set out of name order to show that sorting follows time alone.
        files.zip(listOf(3_000_000L, 1_000_000L, 2_000_000L)).forEach { (file, time) -> file.setLastModified(time) }
        assertEquals(listOf("antiga", "media", "nova"), files.sortedWith(LastModifiedComparator()).map { it.name })
    }
}
