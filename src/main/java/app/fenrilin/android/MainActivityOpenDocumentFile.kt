package app.fenrilin.android

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.IOException

/** Fetches the document PDF from the repo to a local cache file and returns it, for the PDF viewer. */
internal class MainActivityOpenDocumentFile(
    private val activity: MainActivity,
    private val entry: IndexEntry
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        val token = activity.store.token() ?: throw IOException("Not connected to GitHub.")
        val dir = File(activity.cacheDir, "view").apply { mkdirs() }
        // Named by the id's hash, so one id always reuses one cache file.
        val out = File(dir, "${entry.id.hashCode()}.pdf")
        // Throws if owner is null even when a token exists.
        GitHub(token).downloadFile(activity.store.owner!!, entry.path, out)
        return out
    }
}
