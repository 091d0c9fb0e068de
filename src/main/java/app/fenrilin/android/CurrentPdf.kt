/*
 * Picks a viewable file for a scan in three steps and returns the first that works, plus a notice
 * only for the raw-scan fallback.
 */
package app.fenrilin.android

import java.io.File
import java.io.IOException

/**
 * The file to view. Prefers the extracted file next to the scan; otherwise fetches the
 * saved file back from the pod, and as a last resort uses the raw scan on the phone.
 * Returns the file and an optional notice if it fell back.
 */
internal suspend fun MainActivity.currentPdf(scan: ScanRecord): Pair<File, String?> {
    val local = File(scan.file)
    val searchable = ClaudeWorker.extractedFile(local)
    // A zero-length extracted file counts as missing.
    if (searchable.isFile && searchable.length() > 0) return searchable to null

    // Any failure to get storage is treated as no storage.
    val storage = runCatching { store.storage() }.getOrNull()
    val path = scan.path
    if (storage != null && path != null) {
        val dir = File(cacheDir, "view"); dir.mkdirs()
        // Named by scan id, so viewing the same scan again overwrites one cached copy.
        val target = File(dir, "${scan.id}.pdf")
        try {
            storage.downloadFile(path, target)
            return target to null
        } catch (_: Exception) { /* fall through to the local raw scan */ }
    }
    if (local.isFile && local.length() > 0) {
        return local to "Showing the original scan. The latest version (with extracted text) couldn't be downloaded; check your connection."
    }
    // Thrown only when all three sources fail.
    throw IOException("This scan isn't on the phone and couldn't be downloaded.")
}
