/*
 * Copies a chosen PDF into the app's files directory, renders a JPEG thumbnail next to it, and
 * then records both paths and the page count in the store.
 */
package app.fenrilin.android

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Copy a scan PDF into app‑private storage, render its thumbnail and record it in the store.
 *  Returns the stored PDF. */
fun saveScanFile(activity: MainActivity, id: String, uri: Uri, clean: String, claude: Boolean): File {
    // The id alone names both files, so saving a repeated id overwrites the earlier PDF and
    // thumbnail.
    val dir = File(activity.getFilesDir(), "scans").apply { mkdirs() }
    val pdf = File(dir, "$id.pdf")
    // A null stream from the resolver throws here, before anything is added to the store.
    activity.contentResolver.openInputStream(uri)!!.use { input ->
        FileOutputStream(pdf).use { output -> input.copyTo(output); output.fd.sync() }
    }
    val thumbs = File(activity.getFilesDir(), "scan-thumbs").apply { mkdirs() }
    val thumb = File(thumbs, "$id.jpg")
    // Page count falls back to 1 when the thumbnail can't be rendered.
    val pageCount = runCatching { activity.renderThumbnail(pdf, thumb) }.getOrDefault(1)
    activity.store.addScan(
        ScanRecord(
            id = id,
            name = "$clean.pdf",
            time = System.currentTimeMillis(),
            pages = pageCount,
            thumb = thumb.path,
            file = pdf.path,
            claude = if (claude) "reading" else "",
            autoNamed = ScanRecord.isAutomaticName("$clean.pdf"),
        ),
    )
    return pdf
}
