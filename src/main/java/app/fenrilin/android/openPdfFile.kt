/*
 * Downloads a stored PDF into the cache's view folder, naming it by the id's hash so the same id
 * reuses one file.
 */
package app.fenrilin.android

import java.io.File
import java.io.IOException

/** Downloads a PDF from storage into the private view cache and returns it. */
internal fun openPdfFile(activity: MainActivity, id: String, path: String): File {
    // Throws IOException when there is no storage to read from.
    val storage = activity.store.storage() ?: throw IOException("Not signed in.")
    val dir = File(activity.cacheDir, "view").apply { mkdirs() }
    val dest = File(dir, "${id.hashCode()}.pdf")
    storage.downloadFile(path, dest)
    return dest
}
