package app.fenrilin.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PdfPageRender(
    private val renderer: PdfRenderer,
    private val index: Int,
    private val ratios: List<Float>,
) : suspend (ProduceStateScope<ImageBitmap?>) -> Unit {
    /**
     * Renders page index as a white-backed bitmap off the main thread.
     */
    override suspend fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value =
            withContext(Dispatchers.IO) {
                // The renderer allows only one open page at a time.
                synchronized(renderer) {
                    renderer
                        .openPage(index)
                        .use { page ->
                            val width = 1400
                            // ratios[index] is width over height; a ratio of 0.7 gives 2000px. The
                            // height is kept between 1 and 4000 so the bitmap stays valid and
                            // bounded.
                            val height = (width / ratios[index]).toInt().coerceIn(1, 4000)
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            // Pages render onto a transparent bitmap otherwise, so the blank areas
                            // are filled with white first.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            bitmap.asImageBitmap()
                        }
                }
            }
    }
}
