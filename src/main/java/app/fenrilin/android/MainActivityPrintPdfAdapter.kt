/*
 * Hands a ready PDF file to the Android print framework unchanged. Layout names it after the title
 * as a document, and write copies the file's bytes into the printer's descriptor, reporting all
 * pages whatever ranges were asked.
 */
package app.fenrilin.android

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import java.io.File
import java.io.FileOutputStream

/** Prints a local PDF file. */
class MainActivityPrintPdfAdapter internal constructor(private val title: String, private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(old: PrintAttributes?, attrs: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
        if (cancel?.isCanceled == true) { callback.onLayoutCancelled(); return }
        // Passing true says the content changed, so the framework goes on to call onWrite.
        callback.onLayoutFinished(PrintDocumentInfo.Builder("$title.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
    }
    override fun onWrite(pages: Array<PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
        // Any read or write error goes to onWriteFailed with the exception's message instead of
        // being thrown.
        try { file.inputStream().use { input -> FileOutputStream(dest.fileDescriptor).use { output -> input.copyTo(output) } }; callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
        catch (e: Exception) { callback.onWriteFailed(e.message) }
    }
}
