/*
 * Stores each snapshot asset as <id>.bin in one directory, with an <id>.sha256 sidecar for static
 * media and a manifest.json recording the last fully prepared snapshot. prepare downloads each
 * missing or invalid asset into a .part file through the caller's callback, checks it, moves it
 * into place and then saves the manifest. restore reloads that manifest only if every asset passes
 * a full hash check. The verified set records ids already hash-checked in this process, and
 * inFlight shields ids under preparation from prune.
 */
package online.lanvonor.player

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

class ContentStore(val directory: File) {
    private val verified = ConcurrentHashMap.newKeySet<String>()
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val manifest = File(directory, "manifest.json")
    init { directory.mkdirs() }
    fun asset(item: Entry) = File(directory, "${item.id}.bin")
    private fun checksum(item: Entry) = File(directory, "${item.id}.sha256")
    /**
     * Accepts at most 1_048_576 bytes parsing as JSON whose "kind" is rss, weather or clock; any
     * parse exception yields false.
     */
    fun validWidget(bytes: ByteArray) = runCatching { bytes.size <= 1_048_576 && JSONObject(String(bytes)).optString("kind") in setOf("rss","weather","clock") }.getOrDefault(false)
    /**
     * Static media needs the expected length (negative bytes means unknown) and a sidecar; with
     * hash true the file is rehashed and compared, e.g. a 500-byte file with bytes 500 passes only
     * if the hex matches.
     */
    fun valid(item: Entry, hash: Boolean = false): Boolean {
        val file = asset(item)
        if (!file.isFile || file.length() <= 0L) return false
        if (item.dynamic) return file.length() <= 1_048_576L && validWidget(file.readBytes())
        if (item.bytes >= 0 && file.length() != item.bytes) return false
        return checksum(item).isFile && (!hash || checksum(item).readText().trim() == sha256(file))
    }
    /**
     * Any read or parse failure returns null, as does any asset failing its full hash check.
     */
    @Synchronized fun restore(): Snapshot? = runCatching {
        val snapshot = Snapshot.parse(JSONObject(manifest.readText()))
        snapshot.takeIf { it.assets.all { item -> valid(item, true) } }
    }.getOrNull()
    fun prepare(snapshot: Snapshot, download: (Entry, File) -> Unit) {
        // Ids are marked before any download, so a concurrent prune keeps their .part and .bin
        // files.
        inFlight.addAll(snapshot.assets.map { it.id })
        try {
        for (item in snapshot.assets.distinctBy { it.id }) {
            // The first check of an id in this process rehashes; later calls check only size and
            // sidecar.
            if (valid(item, item.id !in verified)) { verified.add(item.id); continue }
            // Unknown size (0 or negative) assumes the 100 MiB cap, so a 10 MiB item needs more
            // than 42 MiB free.
            val needed = if (item.bytes > 0) item.bytes else MAX_MEDIA_BYTES
            // Keep 32 MiB of headroom beyond the expected download size
            require(directory.usableSpace == 0L || directory.usableSpace > needed + 32L * 1024L * 1024L) { "Sem espaço para baixar a programação" }
            val partial = File(directory, "${item.id}.part")
            try {
                download(item, partial)
                require(partial.length() in 1L..(if (item.dynamic) 1_048_576L else MAX_MEDIA_BYTES)) { "Arquivo vazio ou muito grande" }
                if (item.dynamic) require(validWidget(partial.readBytes())) { "Conteúdo dinâmico inválido" }
                else {
                    if (item.bytes >= 0) require(partial.length() == item.bytes) { "Download incompleto" }
                    // The sidecar is written before the move, so the new .bin has its checksum in
                    // place.
                    atomicWrite(checksum(item), sha256(partial).toByteArray())
                }
                Files.move(partial.toPath(), asset(item).toPath(), StandardCopyOption.REPLACE_EXISTING)
                verified.add(item.id)
            } finally { partial.delete() }
        }
        // Rechecks every entry, including duplicate ids skipped above, before the manifest is
        // written.
        require(snapshot.assets.all { valid(it) })
        saveManifest(snapshot)
        } finally { inFlight.removeAll(snapshot.assets.map { it.id }.toSet()) }
    }
    @Synchronized private fun saveManifest(snapshot: Snapshot) {
        val bytes = snapshot.root.toString()
        // An identical manifest is not rewritten.
        if (!manifest.isFile || manifest.readText() != bytes) atomicWrite(manifest, bytes.toByteArray())
    }
    @Synchronized fun updatePolicy(root: JSONObject) {
        if (!manifest.isFile) return
        runCatching {
            val current = JSONObject(manifest.readText())
            // Missing accessUntil becomes JSON null and missing display an empty object; any
            // failure leaves the manifest unchanged.
            current.put("accessUntil", root.opt("accessUntil") ?: JSONObject.NULL)
            current.put("display", root.optJSONObject("display") ?: JSONObject())
            atomicWrite(manifest, current.toString().toByteArray())
        }
    }
    fun widget(item: Entry): JSONObject? = runCatching { JSONObject(asset(item).readText()) }.getOrNull()
    fun updateWidget(item: Entry, bytes: ByteArray) { require(validWidget(bytes)); atomicWrite(asset(item), bytes) }
    // Deletes stored files not referenced by keep, downloads in progress or the saved manifest
    fun prune(keep: Set<String>) {
        // Manifest ids stay protected so restore keeps working; an unreadable manifest adds
        // nothing.
        val allKeep = keep + inFlight + (runCatching { Snapshot.parse(JSONObject(manifest.readText())).assets.map{ it.id } }.getOrDefault(emptyList()))
        // Only .bin, .sha256 and .part files are candidates; manifest.json and .tmp files stay.
        directory.listFiles()?.filter { it.extension in setOf("bin", "sha256", "part") && it.nameWithoutExtension !in allKeep }?.forEach(File::delete)
    }
}
