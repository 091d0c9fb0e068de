package app.fenrilin.android

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.IOException

/**
 * Gives the viewer the best local PDF for a scan: the extracted (text-layer) version if it's already here or
 * can be downloaded from GitHub into the cache dir, else the original scan with a note.
 */
internal class MainActivityCurrentPdf(
    private val scan: ScanRecord,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Pair<File, String?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<File, String?> {
        val local = File(scan.file)
        val extracted = ClaudeWorker.extractedFile(local)
        // An empty extracted file counts as missing.
        if (extracted.isFile && extracted.length() > 0) return extracted to null
        // All three values are needed to download; without any one it falls back to the local
        // scan.
        val token = activity.store.token(); val owner = activity.store.owner; val scanPath = scan.path
        if (token != null && owner != null && scanPath != null) {
            val dir = File(activity.cacheDir, "view").apply { mkdirs() }
            // Named by scan id, so repeat views overwrite the same cache file.
            val out = File(dir, "${scan.id}.pdf")
            // A failed download falls back to the original scan below.
            try { GitHub(token).downloadFile(owner, scanPath, out); return out to null } catch (e: Exception) {}
        }
        // The second value is a note for the viewer; null means the extracted version is shown.
        if (local.isFile && local.length() > 0) return local to
            "Showing the original scan. The latest version (with extracted text) couldn't be downloaded; check your connection."
        // Reached only when neither the extracted nor the original file is usable.
        throw IOException("This scan isn't on the phone and couldn't be downloaded.")
    }
}
