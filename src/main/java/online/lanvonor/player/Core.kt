/*
 * Shared size and type constants plus helpers: SHA-256 hex digests of files and tokens, and
 * crash-resistant file replacement via temporary file, fsync and rename.
 */
package online.lanvonor.player

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

const val MAX_MEDIA_BYTES = 100L * 1024L * 1024L

const val WIDGET = "application/x-indoor-widget"

fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Streams in 64 KiB chunks, so files up to MAX_MEDIA_BYTES never load whole.
    file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer,0,read) } }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Keeps the first 24 hex characters, 12 of the 32 digest bytes.
 */
fun binding(token: String) = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

fun atomicWrite(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs(); val temporary = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.tmp")
    temporary.outputStream().use { it.write(bytes); it.fd.sync() }
    // Falls back to a plain replacing move where atomic rename is unsupported.
    try { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
    catch (_: AtomicMoveNotSupportedException) { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
}
