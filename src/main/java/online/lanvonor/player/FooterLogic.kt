/*
 * Picks which news headline chunk to show now, and finds the visible box of a logo bitmap.
 * footerStory splits each title into numbered pages with headlineParts, then rotates through them
 * by elapsed time.
 */
package online.lanvonor.player

import kotlin.math.roundToInt
import org.json.JSONObject

fun headlineParts(title: String, maxChars: Int = 100): List<String> {
    val limit=maxChars.coerceIn(24,110); var rest=title.trim(); val out=mutableListOf<String>()
    // Cuts at the last space up to limit unless it lies before 40% of limit. With limit 24 and the
    // only space at index 5, the cut is forced at 24.
    while (rest.length>limit) { var cut=rest.lastIndexOf(' ',limit); if (cut < limit*0.4) cut=limit; out += rest.substring(0,cut).trim(); rest=rest.substring(cut).trim() }
    if (rest.isNotBlank()) out+=rest
    return out
}

fun footerStory(data: JSONObject?, enabled: Boolean, now: Long, elapsed: Long, seconds: Int, maxChars: Int = 100): FooterStory? {
    if (!enabled || data == null) return null
    // Rejects data fetched over a minute ahead or 24 hours or more ago. Anything older than 15
    // minutes is marked stale.
    val age=now-data.optLong("fetchedAt",0); if (age < -60_000 || age >= 24*3600_000) return null
    val raw=data.optJSONArray("items") ?: return null
    val items=(0 until minOf(raw.length(),6)).mapNotNull{ raw.optJSONObject(it) }.filter{ it.optString("title").isNotBlank() }
        .flatMap { headlineParts(it.optString("title"), maxChars).mapIndexed { pos,part -> FooterStory(part, data.optString("source","Notícias"), data.optString("category","NOTÍCIAS"), data.optBoolean("stale") || age>15*60_000, pos+1, headlineParts(it.optString("title"), maxChars).size) } }
    if (items.isEmpty()) return null
    // Each chunk shows for seconds clamped to 8..30. At 10 s each, 4 chunks and elapsed 45000, the
    // index is 4 % 4 = 0.
    val index=((elapsed.coerceAtLeast(0)/(seconds.coerceIn(8,30)*1000)) % items.size).toInt()
    return items[index]
}

fun logoBounds(width: Int, height: Int, pixel: (Int, Int) -> Int): LogoBounds {
    fun alpha(p: Int) = p ushr 24 and 0xff
    fun white(p: Int) = (p ushr 16 and 0xff) > 242 && (p ushr 8 and 0xff) > 242 && (p and 0xff) > 242
    if (width < 1 || height < 1) return LogoBounds(0, 0, width, height)
    // White is treated as background only when all four corners are opaque white.
    val corners=listOf(pixel(0,0), pixel(width-1,0), pixel(0,height-1), pixel(width-1,height-1))
    val trimWhite=corners.all { alpha(it) >= 20 && white(it) }
    var left=width; var top=height; var right=-1; var bottom=-1
    for (y in 0 until height) for (x in 0 until width) {
        val p=pixel(x,y)
        // A pixel counts as content at alpha 20 or more, and near-white ones are skipped only when
        // trimWhite is set.
        if (alpha(p) >= 20 && (!trimWhite || !white(p))) { left=minOf(left,x); top=minOf(top,y); right=maxOf(right,x); bottom=maxOf(bottom,y) }
    }
    if (right < left || bottom < top) return LogoBounds(0, 0, width, height)
    // Padding is 3.5% of the longer side, at least 1, so a 100x40 box gets 4.
    val pad=maxOf(1, (maxOf(right-left+1, bottom-top+1)*0.035).roundToInt())
    left=maxOf(0,left-pad); top=maxOf(0,top-pad); right=minOf(width-1,right+pad); bottom=minOf(height-1,bottom+pad)
    return LogoBounds(left, top, right-left+1, bottom-top+1)
}

data class LogoBounds(val left: Int, val top: Int, val width: Int, val height: Int)
