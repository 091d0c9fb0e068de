/*
 * Hands an existing PDF straight to Android printing: onLayout describes the document, then
 * onWrite streams the whole file to the spooler's descriptor. The bytes go across unchanged, so
 * each write reports all pages whatever range was requested.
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
import java.io.FileInputStream
import java.io.FileOutputStream

/** Prints a PDF [file] by copying its bytes to the print spooler. */
private class PrintPdfAdapter(
    private val title: String,
    private val file: File,
) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        // A cancelled layout is reported as cancelled, and no document info is built.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        // Reporting changed as true makes the framework ask for a fresh write; the print job's
        // name gets a .pdf suffix.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder("$title.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build(),
            /* changed = */ true,
        )
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        try {
            FileInputStream(file).use { input ->
                FileOutputStream(destination.fileDescriptor).use { output ->
                    input.copyTo(output)
                }
            }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any failure while opening or copying is passed to the framework as a failed write,
            // carrying the exception's message.
            callback.onWriteFailed(e.message)
        }
    }
}
