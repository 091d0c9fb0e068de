package app.fenrilin.android

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The "Notes" pages at the end of a scan's PDF: each note with the time it was made, word-wrapped
 * like the extracted text. [pageCount] lays the notes out exactly as [appendPages] does, so the
 * text pages' footers can state the final total before the notes are added.
 */
object PdfNotes {

    private const val TITLE_SIZE = 16f
    private const val FONT_SIZE = 10f
    private const val MARGIN = 54f
    private const val LEADING = 13.5f

    /** How many notes pages the PDF carries, so [rewrite] can replace them. */
    private const val META_PAGES = "FenriLinNotePages"

    /** The number of pages [appendPages] adds for [notes]; none when there are no notes. */
    fun pageCount(font: PDFont, notes: List<ScanNote>): Int = layout(font, notes).size

    /** Add the notes pages after the document's last page and record how many there are. */
    fun appendPages(doc: PDDocument, font: PDFont, notes: List<ScanNote>) {
        val pages = layout(font, notes)
        val pageSize = PDRectangle.LETTER
        val top = pageSize.height - MARGIN
        pages.forEachIndexed { index, lines ->
            val page = PDPage(pageSize)
            doc.addPage(page)
            PDPageContentStream(doc, page).use { cs ->
                var y = top
                if (index == 0) {
                    cs.beginText()
                    cs.setFont(font, TITLE_SIZE)
                    cs.newLineAtOffset(MARGIN, top - TITLE_SIZE)
                    cs.showText(ExtractedTextPdf.safe(font, "Notes"))
                    cs.endText()
                    y = top - TITLE_SIZE - LEADING * 2
                }
                cs.beginText()
                cs.setFont(font, FONT_SIZE)
                cs.newLineAtOffset(MARGIN, y - FONT_SIZE)
                for (line in lines) {
                    cs.showText(ExtractedTextPdf.safe(font, line))
                    cs.newLineAtOffset(0f, -LEADING)
                }
                cs.endText()
            }
        }
        doc.documentInformation.setCustomMetadataValue(META_PAGES, pages.size.toString())
    }

    /**
     * Copy [src] to [out] with its notes pages replaced by pages for [notes]: the pages a
     * previous run added are dropped first, so notes are never repeated.
     */
    fun rewrite(ctx: Context, src: File, notes: List<ScanNote>, out: File) {
        PDFBoxResourceLoader.init(ctx.applicationContext)
        PDDocument.load(src).use { doc ->
            val old = doc.documentInformation.getCustomMetadataValue(META_PAGES)?.toIntOrNull() ?: 0
            repeat(old.coerceAtMost(doc.numberOfPages)) { doc.removePage(doc.numberOfPages - 1) }
            appendPages(doc, ExtractedTextPdf.loadFont(doc), notes)
            doc.save(out)
        }
    }

    /** The notes as wrapped lines, split into pages; the first page leaves room for the title. */
    private fun layout(font: PDFont, notes: List<ScanNote>): List<List<String>> {
        if (notes.isEmpty()) return emptyList()
        val pageSize = PDRectangle.LETTER
        val width = pageSize.width - MARGIN * 2
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val lines = notes.flatMapIndexed { i, note ->
            val head = format.format(Date.from(note.time))
            // A blank line separates one note from the next.
            (if (i > 0) listOf("") else emptyList()) + head +
                ExtractedTextPdf.wrap(font, note.text.replace("\t", "    "), width)
        }
        val pages = mutableListOf<List<String>>()
        var next = 0
        while (next < lines.size) {
            var y = pageSize.height - MARGIN - (if (pages.isEmpty()) TITLE_SIZE + LEADING * 2 else 0f)
            val chunk = mutableListOf<String>()
            while (next < lines.size) {
                y -= LEADING
                // The same bottom margin as the text pages, so notes never run into the edge.
                if (y < MARGIN) break
                chunk.add(lines[next])
                next++
            }
            pages.add(chunk)
        }
        return pages
    }
}
