/*
 * Stand-in (test and start-command support, not part of the app) for the platform's PDF renderer,
 * android.graphics.pdf.PdfRenderer: under Robolectric its native pdfium library is absent, so
 * opening any PDF fails. These Robolectric shadows open the document with PDFBox (pdfbox-android,
 * which the app already uses) and draw a page with PDFBox's renderer, so thumbnails and the viewer
 * show the real pages (with Robolectric's native graphics). Register them with
 * shadows=stubs.ShadowPdfRenderer,stubs.ShadowPdfRendererPage.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal var doc: PDDocument? = null

    /** Reads the whole document and closes [input], as the real renderer owns it. */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        doc = ParcelFileDescriptor.AutoCloseInputStream(input).use { PDDocument.load(it.readBytes()) }
    }

    @Implementation
    protected fun getPageCount(): Int = checkNotNull(doc) { "Already closed" }.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page =
        ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ReflectionHelpers.ClassParameter.from(PdfRenderer::class.java, real),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, index),
        )

    @Implementation
    protected fun close() {
        doc?.close()
        doc = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = checkNotNull(Shadow.extract<ShadowPdfRenderer>(renderer).doc) { "Already closed" }
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    /** In points, as the real renderer gives them. */
    @Implementation
    protected fun getWidth(): Int = doc.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = doc.getPage(index).mediaBox.height.toInt()

    /** The page scaled to fill [destination]; clip and transform are not used by the app. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val page = PDFRenderer(doc).renderImage(index, destination.width / getWidth().toFloat(), ImageType.RGB)
        Canvas(destination).drawBitmap(page, null, Rect(0, 0, destination.width, destination.height), null)
        page.recycle()
    }

    @Implementation
    protected fun close() {}
}
