package app.fenrilin.android

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Pieces of the Dropbox wire protocol as small pure functions:
 * the content hash (SHA-256 each 4 MB block, concatenate the block digests, SHA-256 that)
 * and ASCII-only JSON (non-ASCII escaped as \uXXXX).
 */
object DropboxProtocol {
    private const val BLOCK = 4 * 1024 * 1024

    /** Content hash of [input] (streaming read, no RAM spike). */
    @Throws(IOException::class)
    fun contentHash(input: InputStream): String {
        var outer = MessageDigest.getInstance("SHA-256")
        var block = MessageDigest.getInstance("SHA-256")
        var inBlock = 0
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            var off = 0
            while (off < n) {
                // Clamps so a block digest closes at exactly 4 MB even when a read straddles the
                // boundary; e.g. with 4,194,000 bytes in a block, only 304 of a 65,536-byte read
                // go in.
                val take = minOf(n - off, BLOCK - inBlock)
                block.update(buf, off, take)
                off += take
                inBlock += take
                if (inBlock == BLOCK) {
                    outer.update(block.digest())
                    block = MessageDigest.getInstance("SHA-256")
                    inBlock = 0
                }
            }
        }
        // A trailing partial block is hashed as is; empty input hashes no blocks, giving SHA-256
        // of zero bytes.
        if (inBlock > 0) outer.update(block.digest())
        return outer.digest().joinToString("") { "%02x".format(it) }
    }

    /** ASCII-only JSON (control and non-ASCII chars as \uXXXX). */
    fun asciiJson(json: String): String = buildString {
        for (c in json) {
            if (c.code < 127 && c.code >= 32) append(c) else append("\\u%04x".format(c.code))
        }
    }

    /** Dropbox path for a relative path (always rooted). */
    fun dropboxPath(path: String): String = "/" + path.trimStart('/')

    /**
     * Maps a Dropbox failure to a readable sentence.
     */
    fun explain(code: Int, summary: String): String = when {
        // Order matters: 401 wins first, and insufficient_space is checked before 429 and 5xx.
        code == 401 -> "Dropbox didn't accept StayPuller's access. Reconnect your Storage Pod on podhost.example."
        summary.contains("insufficient_space") -> "Your Dropbox is full, so your Storage Pod can't take more files."
        code == 429 -> "Dropbox is limiting requests. StayPuller will try again."
        summary.contains("disallowed_name") || summary.contains("malformed_path") -> "Dropbox doesn't allow this file name ($summary)."
        code >= 500 -> "Dropbox is having trouble right now."
        else -> "Dropbox error: " + summary.ifEmpty { "HTTP $code" }
    }
}
