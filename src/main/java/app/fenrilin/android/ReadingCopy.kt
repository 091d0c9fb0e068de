package app.fenrilin.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.nameWithoutExtension

/**
 * An e-reader-friendly copy of a big PDF: every page rasterised into one fixed-width
 * image page, reassembled in order.
 */
object ReadingCopy {
    /** Only large files are flattened. */
    const val ONLY_ABOVE = 8L * 1024 * 1024

    /** Rendered page width in pixels. */
    private const val WIDTH = 1600

    /** At most this many pages go into the copy. */
    private const val MAX_PAGES = 100

    /**
     * The reading copy for [pdf], or [pdf] itself when it is small enough; null when the
     * copy can't be made. Never throws.
     */
    fun of(ctx: Context, pdf: File, dir: File): File? {
        // Files at or under the limit come back unchanged, so callers can pass any PDF and get
        // something to send.
        if (pdf.length() <= ONLY_ABOVE) return pdf
        // Any failure, including running out of memory on a large bitmap, turns into null instead
        // of escaping.
        return try {
            PDFBoxResourceLoader.init(ctx.applicationContext)
            // The copy is named after the source, so a second run for the same file writes over
            // the earlier copy.
            val out = File(dir, "reading-${pdf.nameWithoutExtension}.pdf")
            PDDocument().use { doc ->
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    PdfRenderer(pfd).use { renderer ->
                        val pages = renderer.pageCount.coerceAtMost(MAX_PAGES)
                        // Pages past the cap are dropped, so a 250-page file yields only its first
                        // 100 pages.
                        repeat(pages) { index ->
                            renderer.openPage(index).use { p ->
                                val height = (p.height * WIDTH.toFloat() / p.width).toInt().coerceIn(1, 4000)
                                val bmp = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
                                bmp.eraseColor(Color.WHITE) // a page with no fill must not render as black
                                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                val jpeg = ByteArrayOutputStream().also {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 72, it)
                                    // The bitmap is recycled right after compression, so only one
                                    // page's pixels are held at a time.
                                    bmp.recycle()
                                }.toByteArray()
                                // the page rectangle is sized by the rendered bitmap, so the image fills it exactly
                                val page = PDPage(PDRectangle(WIDTH.toFloat(), height.toFloat()))
                                doc.addPage(page)
                                val img = PDImageXObject.createFromByteArray(doc, jpeg, "page$index")
                                PDPageContentStream(doc, page).use { it.drawImage(img, 0f, 0f, WIDTH.toFloat(), height.toFloat()) }
                            }
                        }
                    }
                }
                // Saving happens inside the document's use block, before it is closed.
                doc.save(out)
            }
            out
        } catch (t: Throwable) {
            null
        }
    }
}
