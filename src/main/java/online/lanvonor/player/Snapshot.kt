/*
 * Turns a paired device's JSON response into a validated playlist snapshot. parse checks pairing,
 * the playlist id, version, layout and list sizes, then builds entries for items, side items and
 * the lower-bar logo through parseEntries. Failed checks throw IllegalArgumentException. The
 * snapshot keeps the raw JSON and derives its id, version, asset list and change signature from
 * it.
 */
package online.lanvonor.player

import org.json.JSONArray
import org.json.JSONObject

data class Snapshot(val root: JSONObject, val playlist: JSONObject, val items: List<Entry>, val sideItems: List<Entry> = emptyList(), val logo: Entry? = null) {
    /**
     * Keeps the first entry for each id, so media shared between lists appears once.
     */
    val assets: List<Entry> get() = (items + sideItems + listOfNotNull(logo)).distinctBy { it.id }
    val id: String get() = playlist.getString("id")
    val version: Int get() = playlist.getInt("version")
    /**
     * The logo is left out, so a logo change alone keeps the signature. For example, id abc,
     * version 3, layout full, no ticker and one 5 s entry m1 give "abc:3:full::m1:5000:false".
     */
    val signature: String get() =
        id + ":" + version + ":" + playlist.optString("layout") + ":" + playlist.optString("ticker") + ":" + (items + sideItems).joinToString(";") { it.id + ":" + it.durationMs + ":" + it.fullVideo }
    companion object {
        fun parse(root: JSONObject): Snapshot {
            if (!root.optBoolean("paired")) throw IllegalArgumentException("TV não ativada")
            val p = root.getJSONObject("playlist"); val id = p.getString("id")
            require(id.matches(Regex("[a-f0-9]{32}"))); val version = p.getInt("version"); require(version > 0)
            require(p.optString("layout") in listOf("full", "split"))
            val arr = p.getJSONArray("items"); require(arr.length() in 1..200)
            val side = p.optJSONArray("sideItems") ?: JSONArray(); require(side.length() <= 40); val sideItems = parseEntries(side); require(sideItems.none { it.dynamic })
            val logo = root.optJSONObject("lowerBar")?.optJSONObject("logo")?.let {
                // The logo is copied and given duration 1 so it passes parseEntries' duration
                // check. single() then unwraps the one entry.
                parseEntries(JSONArray().put(JSONObject(it.toString()).put("duration", 1))).single().also { e -> require(e.type.startsWith("image/") && e.bytes <= 5 * 1024 * 1024) } }
            return Snapshot(root, p, parseEntries(arr), sideItems, logo)
        }
        private fun parseEntries(arr: JSONArray): List<Entry> = (0 until arr.length()).map { i -> val o = arr.getJSONObject(i)
            val mediaId = o.getString("mediaId"); require(mediaId.matches(Regex("[a-f0-9]{32}")))
            val type = o.getString("type"); require(type in listOf("image/png", "image/jpeg", "video/mp4", "video/webm", WIDGET)) { "Formato não suportado" }
            // The duration is in seconds. A missing size becomes -1.
            val sec = o.getDouble("duration"); require(sec.isFinite() && sec >= 1 && sec <= 3600); val size = o.optLong("size", -1); require(size in -1..MAX_MEDIA_BYTES)
            val durationMode = o.optString("durationMode", "manual").also { require(it in listOf("manual", "video")); if (it == "video") require(type.startsWith("video/")) }
            // Seconds become milliseconds, so 2.5 becomes 2500. The last argument is true only for
            // durationMode "video".
            Entry(mediaId, o.optString("name", "Conteúdo").take(200), type, (sec * 1000).toLong(), size, durationMode == "video") }
    }
}
