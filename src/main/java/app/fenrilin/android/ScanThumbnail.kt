/*
 * A scan's thumbnail card: the JPEG saved with the scan, decoded off the main thread, with an
 * optional status badge ("Reading…", "Uploading") over it and the scan's title under it.
 */
package app.fenrilin.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The decoded thumbnail at [path]; null while decoding or when there is none. */
@Composable
fun rememberThumbnailState(path: String): State<ImageBitmap?> =
    produceState<ImageBitmap?>(null, path) {
        // Decoding runs ThumbnailDecode on Dispatchers.IO, off the main thread, and whatever it
        // returns, null included, becomes the state. When path changes, decoding starts again, and
        // the previous bitmap stays until the new result is set.
        value = withContext(Dispatchers.IO, ThumbnailDecode(path))
    }

/**
 * Draws a tappable card 96 dp wide: a 96×124 dp tile holding the cropped thumbnail, or only the
 * surfaceVariant colour while none is decoded, with up to two lines of title under it. A non-null
 * label becomes a badge in the tile's bottom-left corner.
 */
@Composable
fun ScanThumbnail(scan: ScanRecord, label: String?, onClick: () -> Unit) {
    // Reading .value here subscribes this composable to the state, so the card redraws once
    // decoding finishes.
    val thumb = rememberThumbnailState(scan.thumb).value
    Column(Modifier.width(96.dp).clickable(onClick = onClick)) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.size(96.dp, 124.dp),
        ) {
            Box {
                if (thumb != null) {
                    // Crop fills the whole tile and cuts off the edges of any thumbnail whose
                    // shape differs from 96:124.
                    Image(thumb, contentDescription = scan.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
                if (label != null) {
                    // The modifiers apply in order. The outer padding keeps the badge 6 dp from
                    // the tile's edges, clip and background make a rounded primary-coloured pill,
                    // and the inner padding spaces the text inside that pill.
                    Text(
                        label,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.primary)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
        // Long titles are cut to two lines with an ellipsis.
        Text(
            scan.title.ifEmpty { scan.name.removeSuffix(".pdf") },
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
