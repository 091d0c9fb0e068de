/*
 * Reads a shared file fully into memory, giving null when the stream is null or reading throws.
 */
package app.fenrilin.android

/** A shared file's bytes, or null if the provider couldn't give them up. */
internal suspend fun MainActivity.readIncomingBytes(incoming: Sharing.Incoming): ByteArray? =
    runCatching {
        contentResolver.openInputStream(incoming.uri)?.use { it.readBytes() }
    }.getOrNull()
