/*
 * Exercises PlayerApi against a PlayerServer serving a fresh temporary folder. Images are fetched
 * by their path, malformed paths and plain HTTP are refused before any connection is made, and
 * error statuses and oversized bodies surface as exceptions. Each test starts its own server on a
 * system-chosen port and stops it afterwards.
 */
package online.lanvonor.player

import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import server.PlayerServer

/** PlayerApi against the server stand-in. */
class PlayerApiTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var data: File
    private lateinit var server: PlayerServer
    private lateinit var api: PlayerApi

    @Before fun serve() {
        data = folder.newFolder()
        // Port 0 lets the system choose a free port, which server.port() then reports.
        server = PlayerServer(data.toPath(), 0).start()
        api = PlayerApi("https://127.0.0.1:${server.port()}")
    }

    @After fun stop() = server.stop()

    @Test fun newsImageIsFetchedByItsPath() {
        // The path is made of 32 and 64 repeated characters; substring(5) removes the "news/"
        // prefix to build the /news-image/ request path.
        val path = "news/${"a".repeat(32)}/${"b".repeat(64)}"
        val image = byteArrayOf(-119, 80, 78, 71, 0, 1, 2)
        File(data, path).apply { parentFile.mkdirs(); writeBytes(image) }
        assertArrayEquals(image, api.photo("/news-image/${path.substring(5)}", "tv"))
        // A well-formed path with no file behind it comes back as ApiFailure with message "HTTP
        // 404".
        assertEquals("HTTP 404", assertThrows(ApiFailure::class.java) { api.photo("/news-image/${"a".repeat(32)}/${"c".repeat(64)}", "tv") }.message)
    }

    @Test fun pathsOutsideTheAllowedShapesAndPlainHttpAreRefusedBeforeConnecting() {
        // Nothing listens on port 1, so each IllegalArgumentException must come from the path
        // check made before connecting.
        val nowhere = PlayerApi("https://127.0.0.1:1")
        // Rejected shapes: the root, a traversal, an upper-case id, and a news path whose second
        // part is too short.
        listOf("/", "/media/../api/player", "/media/${"A".repeat(32)}", "/news-image/${"a".repeat(32)}/abc").forEach {
            assertThrows(IllegalArgumentException::class.java) { nowhere.json(it, "tv") }
        }
        assertEquals("O servidor deve usar HTTPS",
            assertThrows(IllegalArgumentException::class.java) { PlayerApi("http://127.0.0.1:${server.port()}").json("/api/player", "tv") }.message)
    }

    @Test fun failedStatusesAndOversizedBodiesAreErrors() {
        // A request without a token gets 401; an unknown path with a token gets 404.
        assertEquals(401, assertThrows(ApiFailure::class.java) { api.json("/api/player") }.status)
        assertEquals(404, assertThrows(ApiFailure::class.java) { api.json("/api/other", "tv") }.status)
        // Pairing the token makes the server answer /api/player, and the 1 MiB pad pushes the body
        // over the client's size limit.
        File(data, "paired.txt").writeText(binding("tv"))
        File(data, "state.json").writeText("""{"paired": true, "pad": "${"x".repeat(1024 * 1024)}"}""")
        assertEquals("Resposta muito grande", assertThrows(IllegalArgumentException::class.java) { api.json("/api/player", "tv") }.message)
        val widget = Entry("d".repeat(32), "Widget", WIDGET, 1000, -1)
        // One byte over 1 MiB makes the download fail with "Arquivo excede o limite".
        File(data, "media/${widget.id}").apply { parentFile.mkdirs(); writeBytes(ByteArray(1024 * 1024 + 1)) }
        assertEquals("Arquivo excede o limite", assertThrows(IllegalArgumentException::class.java) { api.download(widget, "tv", folder.newFile()) }.message)
    }
}
