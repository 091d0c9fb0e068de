package app.fenrilin.android

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

/** Decodes the thumbnail file at [path]; null if it can't be decoded. */
internal class ThumbnailDecode(private val path: String) :
    suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * The scope is unused; decoding blocks the calling thread, and a missing or unreadable file
     * gives null.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        BitmapFactory.decodeFile(path)?.asImageBitmap()
}
