/*
 * The in-app PDF viewer. While the file is fetched it shows a spinner, then the pages in a
 * scrolling column (with the viewer's notice above them when it fell back to the original scan),
 * or the error. Pages are rendered one at a time as they scroll in, and two fingers zoom and pan.
 */
package app.fenrilin.android

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun PdfViewer(viewer: MainActivity.Viewer, modifier: Modifier = Modifier) {
    val file = viewer.file
    val error = viewer.error
    when {
        error != null -> Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(error, style = MaterialTheme.typography.bodyLarge)
        }
        file == null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> Column(modifier.fillMaxSize()) {
            viewer.label?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            PdfPages(file, Modifier.weight(1f))
        }
    }
}

/** The pages of [file]; one renderer per file, closed when the viewer leaves it. */
@Composable
private fun PdfPages(file: File, modifier: Modifier) {
    val renderer = remember(file) {
        runCatching { PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) }.getOrNull()
    }
    DisposableEffect(renderer) { onDispose { renderer?.let { synchronized(it) { it.close() } } } }
    if (renderer == null) {
        Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("The PDF couldn't be opened.") }
        return
    }
    // Width over height of each page, so every page keeps its place before it is rendered.
    val ratios = remember(renderer) {
        (0 until renderer.pageCount).map { i ->
            synchronized(renderer) { renderer.openPage(i).use { it.width.toFloat() / it.height.coerceAtLeast(1) } }
        }
    }
    val scale = remember(file) { mutableFloatStateOf(1f) }
    val offsetX = remember(file) { mutableFloatStateOf(0f) }
    val zoom = remember(file) { PdfPagesPinchZoom(scale, offsetX) }
    LazyColumn(
        modifier.fillMaxSize()
            .pointerInput(zoom) { awaitEachGesture { with(zoom) { invoke() } } }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offsetX.floatValue
            },
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(ratios.size) { index -> Page(renderer, index, ratios) }
    }
}

@Composable
private fun Page(renderer: PdfRenderer, index: Int, ratios: List<Float>) {
    val bitmap by produceState<ImageBitmap?>(null, renderer, index, producer = PdfPageRender(renderer, index, ratios))
    val page = Modifier.fillMaxWidth().aspectRatio(ratios[index])
    val shown = bitmap
    if (shown != null) {
        Image(shown, contentDescription = "Page ${index + 1}", modifier = page)
    } else {
        Box(page.background(Color.White))
    }
}
