package app.fenrilin.android

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.WeakHashMap

/**
 * Builds the "extracted text" PDF: the pages of the source PDF, followed by the markdown laid
 * out as wrapped plain text, followed by any scan notes.
 *
 * Every piece of text goes through [safe] first, so characters the font can't encode become
 * "?" instead of making PDFBox throw.
 */
object ExtractedTextPdf {

    private const val TITLE_SIZE = 16f
    private const val FONT_SIZE = 10f
    private const val FOOTER_SIZE = 8f
    private const val NOTE_SIZE = 9f
    private const val MARGIN = 54f
    private const val LEADING = 13.5f

    /**
     * Append [markdown] as text pages after the pages of [src] and save the result to [out].
     * [notes] are added after the text - see [PdfNotes]. [printedTextSummarized] adds a
     * disclosure line under the title.
     */
    fun append(
        ctx: Context,
        src: File,
        title: String,
        markdown: String,
        out: File,
        printedTextSummarized: Boolean = false,
        notes: List<ScanNote> = emptyList(),
    ) {
        PDFBoxResourceLoader.init(ctx.applicationContext)
        PDDocument.load(src).use { doc ->
            val font = loadFont(doc)
            val pageSize = PDRectangle.LETTER
            val textWidth = pageSize.width - MARGIN * 2

            val provenance = "Text extracted by Claude Sonnet 5.5 \u00b7 " +
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                ).format(Date())

            val disclosure = ("Standard printed text is summarized, not " +
                "copied word for word.").takeIf { printedTextSummarized }

            // Tabs are expanded to spaces so they don't turn into stray gaps inside a wrapped line.
            val lines = wrap(font, markdown.replace("\t", "    "), textWidth)

            val top = pageSize.height - MARGIN
            // Height taken by the title block on the first page.
            val headerHeight = TITLE_SIZE + LEADING +
                (if (disclosure != null) NOTE_SIZE + LEADING else 0f) + LEADING

            // Split the lines into pages, keeping the body clear of the footer.
            val pages = mutableListOf<List<String>>()
            // Each pass of the outer loop fills one page. The check sits at the bottom of the
            // loop, so empty markdown still yields one page for the title and footer.
            var next = 0
            while (true) {
                // Only the first page loses headerHeight, since the title block is drawn only
                // there.
                var y = top - (if (pages.isEmpty()) headerHeight else 0f)
                val chunk = mutableListOf<String>()
                while (next < lines.size) {
                    y -= LEADING
                    // Stop before a line would fall into the footer band. The 10pt body has 54pt
                    // margins and 13.5pt leading on LETTER (792pt tall), so the first page fits 48
                    // lines, minus the header.
                    if (y < MARGIN + FOOTER_SIZE + LEADING) break
                    chunk.add(lines[next])
                    next++
                }
                pages.add(chunk)
                if (next >= lines.size) break
            }

            // Page numbers continue from the source PDF. The count is taken before any page is
            // added, so the first text page is the source page count plus one.
            val firstPage = doc.numberOfPages + 1
            // The total includes the notes pages, which are added after this loop, so every footer
            // can state the final count up front.
            val totalPages = doc.numberOfPages + pages.size + PdfNotes.pageCount(font, notes)

            pages.forEachIndexed { index, pageLines ->
                val page = PDPage(pageSize)
                doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    var y = top
                    if (index == 0) {
                        cs.beginText()
                        cs.setFont(font, TITLE_SIZE)
                        cs.newLineAtOffset(MARGIN, top - TITLE_SIZE)
                        cs.showText(safe(font, fit(font, title, TITLE_SIZE, textWidth)))
                        cs.endText()

                        // The header steps here must match headerHeight, or the first page will
                        // overflow or leave a gap.
                        y = top - TITLE_SIZE - LEADING
                        if (disclosure != null) {
                            cs.beginText()
                            cs.setFont(font, NOTE_SIZE)
                            cs.newLineAtOffset(MARGIN, y - NOTE_SIZE)
                            cs.showText(safe(font, disclosure))
                            cs.endText()
                            y -= NOTE_SIZE + LEADING
                        }
                        y -= LEADING
                    }

                    cs.beginText()
                    cs.setFont(font, FONT_SIZE)
                    // The text baseline is the top of the line box minus the font size, the same
                    // rule used for the title and disclosure.
                    cs.newLineAtOffset(MARGIN, y - FONT_SIZE)
                    for (line in pageLines) {
                        cs.showText(safe(font, line))
                        cs.newLineAtOffset(0f, -LEADING)
                    }
                    cs.endText()

                    val footer = "Page ${firstPage + index} of $totalPages"
                    cs.beginText()
                    cs.setFont(font, FOOTER_SIZE)
                    cs.newLineAtOffset(MARGIN, MARGIN)
                    cs.showText(safe(font, provenance))
                    cs.endText()
                    cs.beginText()
                    cs.setFont(font, FOOTER_SIZE)
                    cs.newLineAtOffset(
                        pageSize.width - MARGIN - font.getStringWidth(footer) / 1000f * FOOTER_SIZE,
                        MARGIN,
                    )
                    // The footer is not passed through safe, so it relies on the font encoding
                    // digits and ASCII letters.
                    cs.showText(footer)
                    cs.endText()
                }
            }

            doc.documentInformation.title = title
            // The full markdown is also stored as document metadata, so it can be read back
            // without parsing the pages.
            doc.documentInformation.setCustomMetadataValue("FenriLinExtractedText", markdown)

            // Notes are appended after the text pages so that the numbering above stays correct.
            PdfNotes.appendPages(doc, font, notes)

            doc.save(out)
        }
    }

    /** Truncate with an ellipsis so a long title can never run off the page. */
    private fun fit(font: PDFont, text: String, size: Float, maxWidth: Float): String {
        fun width(s: String) = font.getStringWidth(safe(font, s)) / 1000f * size
        if (width(text) <= maxWidth) return text
        var t = text
        // The loop keeps at least one character, so even a very narrow width still returns a glyph
        // plus the ellipsis.
        while (t.length > 1 && width(t + "\u2026") > maxWidth) t = t.dropLast(1)
        return t.trimEnd() + "\u2026"
    }

    /**
     * Prefer an embeddable system font; the Standard 14 Helvetica is the last-resort fallback.
     */
    internal fun loadFont(doc: PDDocument): PDFont {
        val candidates = listOf(
            "Roboto-Regular.ttf",
            "RobotoStatic-Regular.ttf",
            "NotoSans-Regular.ttf",
            "DroidSans.ttf",
        )
        for (name in candidates) {
            val f = File("/system/fonts", name)
            if (f.isFile) {
                try {
                    // A Type0 font is embedded as a subset, so it covers far more codepoints than
                    // Helvetica's WinAnsi set.
                    return PDType0Font.load(doc, f)
                } catch (_: Throwable) {
                    // font PDFBox can't load - try the next one
                }
            }
        }
        return PDType1Font.HELVETICA
    }

    /** Whether a font can encode a codepoint, cached per font and codepoint; a font no export uses is let go. */
    internal val glyphCache = WeakHashMap<PDFont, HashMap<Int, Boolean>>()

    /** Codepoints the font can't encode are rendered as "?" so showText never throws. */
    internal fun safe(font: PDFont, text: String): String = buildString {
        text.codePoints().forEach { cp ->
            val ok = glyphCache.getOrPut(font) { HashMap() }.getOrPut(cp) {
                try {
                    font.encode(String(Character.toChars(cp)))
                    true
                } catch (_: Throwable) {
                    false
                }
            }
            append(if (ok) String(Character.toChars(cp)) else "?")
        }
    }

    private fun widthOf(font: PDFont, s: String): Float =
        font.getStringWidth(safe(font, s)) / 1000f * FONT_SIZE

    /**
     * Word-wrap each source line to [maxWidth]. Empty lines stay empty, continuation lines keep
     * the source line's leading indent, and a word too long for a line on its own is split.
     */
    internal fun wrap(font: PDFont, text: String, maxWidth: Float): List<String> {
        val out = mutableListOf<String>()
        for (raw in text.lines()) {
            if (raw.isEmpty()) {
                out.add("")
                continue
            }
            val indent = raw.takeWhile { it == ' ' }
            // Splitting on a single space keeps runs of spaces as empty words, so interior spacing
            // survives when words are rejoined.
            val words = raw.trimStart().split(" ")
            var line = indent
            for (word in words) {
                // A blank line holds only the indent, so the first word is attached without a
                // separating space.
                var candidate = if (line.isBlank()) indent + word else line + " " + word
                if (widthOf(font, candidate) <= maxWidth) {
                    line = candidate
                    continue
                }
                if (!line.isBlank()) out.add(line)
                // Re-attach the indent to every piece of a word split across lines.
                candidate = indent + word
                // The length guard makes sure each piece keeps at least one character past the
                // indent, so the loop always moves forward.
                while (widthOf(font, candidate) > maxWidth && candidate.length > indent.length + 1) {
                    var cut = candidate.length - 1
                    // The cut scans backwards from the end to find the longest prefix that fits.
                    // The cut never drops below one character after the indent.
                    while (cut > indent.length + 1 &&
                        widthOf(font, candidate.substring(0, cut)) > maxWidth
                    ) {
                        cut--
                    }
                    out.add(candidate.substring(0, cut))
                    candidate = indent + candidate.substring(cut)
                }
                line = candidate
            }
            // The last partial line is always emitted, including a line made only of indent.
            out.add(line)
        }
        return out
    }
}
