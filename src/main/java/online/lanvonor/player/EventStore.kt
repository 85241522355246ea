/*
 * Keeps a queue of JSON events and a dropped count in one file. Every method rereads the whole
 * file, changes it and rewrites it, all under the instance lock.
 */
package online.lanvonor.player

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class EventStore(private val file: File) {
    @Synchronized fun read(): JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject().put("events", JSONArray()).put("dropped", 0)
    /**
     * Beyond 5000 events the oldest is removed and counted in dropped, so the queue holds at most
     * 5000.
     */
    @Synchronized fun enqueue(event: JSONObject) { val doc=read(); val events=doc.getJSONArray("events"); events.put(event); if (events.length()>5000) { events.remove(0); doc.put("dropped", doc.optInt("dropped")+1) }; atomicWrite(file, doc.toString().toByteArray()) }
    @Synchronized fun pending(): List<JSONObject> { val events=read().getJSONArray("events"); return (0 until minOf(25,events.length())).map{events.getJSONObject(it)} }
    /**
     * Walks backwards so that removals don't shift indices still to check. Every entry with the id
     * is removed.
     */
    @Synchronized fun acknowledge(id: String) { val doc=read(); val events=doc.getJSONArray("events"); for (i in events.length()-1 downTo 0) if (events.getJSONObject(i).optString("eventId")==id) events.remove(i); atomicWrite(file, doc.toString().toByteArray()) }
    @Synchronized fun count(): Int = read().getJSONArray("events").length()
}
