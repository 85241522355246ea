/*
 * Sends requests to the player backend over HttpURLConnection. open checks the path and scheme and
 * sets up every request. json, photo and download each open one connection, check the status, read
 * the body under a byte cap and disconnect in a finally block. A status they reject becomes
 * ApiFailure carrying the code.
 */
package online.lanvonor.player

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class PlayerApi(private val base: String = "https://api.example") {
    // Only API calls and content-addressed media paths are allowed.
    private fun open(path:String, token:String?, method: String = "GET"): HttpURLConnection {
        // Hex runs must be lowercase and of exact length, 32 for media and 32 then 64 for news
        // images; anything else fails require before a connection exists.
        require(path.startsWith("/api/") ||
            path.matches(Regex("/media/[a-f0-9]{32}")) ||
            path.matches(Regex("/news-image/[a-f0-9]{32}/[a-f0-9]{64}"))
        )
        val url = URL(base + path)
        // Plain http passes only in debug builds and only for that one host.
        require(url.protocol == "https" || (BuildConfig.DEBUG && url.protocol == "http" && url.host == "10.0.2.2")) { "O servidor deve usar HTTPS" }
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 15000
            // A 3xx is not followed, so it reaches the status checks and becomes an ApiFailure.
            instanceFollowRedirects = false
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TVIndoorAndroid/0.3.3")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
    }
    fun json(path:String, token:String? = null, body: JSONObject? = null): JSONObject {
        // Passing a body is what turns the request into a POST.
        val c = open(path, token, if (body == null) "GET" else "POST")
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { output -> output.write(body.toString().toByteArray()) }
            }
            if (c.responseCode !in 200..299) throw ApiFailure(c.responseCode)
            // The cap is checked before each chunk is written, so exactly 1,048,576 bytes pass and
            // one more byte throws.
            val output = ByteArrayOutputStream(); c.inputStream.use { val b=ByteArray(16 * 1024); while(true){val n=it.read(b); if(n<0) break; if(output.size()+n>1024*1024) throw IllegalArgumentException("Resposta muito grande"); output.write(b,0,n)} }
            return JSONObject(output.toString("UTF-8"))
        } finally { c.disconnect() }
    }
    fun photo(path:String, token:String): ByteArray {
        val c = open(path, token)
        try {
            // Only 200 counts as success here, while json takes any 2xx.
            if (c.responseCode != 200) throw ApiFailure(c.responseCode)
            val output = ByteArrayOutputStream(); c.inputStream.use { val b=ByteArray(16 * 1024); while(true){val n=it.read(b); if(n<0) break; require(output.size()+n<=4*1024*1024); output.write(b,0,n)} }
            return output.toByteArray()
        } finally { c.disconnect() }
    }
    fun download(item: Entry, token:String, file: File) {
        val c = open("/media/${item.id}", token)
        try {
            if (c.responseCode != 200) throw ApiFailure(c.responseCode)
            var total = 0L
            // Dynamic entries may not exceed 1 MiB; all other media use MAX_MEDIA_BYTES.
            val maximum = if (item.dynamic) 1024 * 1024L else MAX_MEDIA_BYTES
            FileOutputStream(file).use { out ->
                c.inputStream.use { input ->
                    val b=ByteArray(64 * 1024)
                    while(true){val n=input.read(b); if(n<0) break; total+=n; if(total>maximum) throw IllegalArgumentException("Arquivo excede o limite"); out.write(b,0,n)}
                }
                // Forces the written bytes to storage before the stream closes.
                out.fd.sync()
            }
            val expected = c.contentLengthLong
            // contentLengthLong is -1 when no length was sent, which skips the check; otherwise
            // receiving 900 of 1,000 bytes throws even though the stream ended normally.
            if (expected >= 0 && total != expected) throw IllegalArgumentException("Download incompleto")
        } finally { c.disconnect() }
    }
}
