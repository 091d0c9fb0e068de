/*
 * Fetches a tidbit's file over the network on the IO dispatcher, decodes it into a Compose
 * ImageBitmap and keeps up to 24 results in an LRU cache. A missing account, failed fetch or
 * failed decode returns null and caches nothing, so the next call tries again.
 */
package app.fenrilin.android

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes embedded tidbit images once and keeps them in memory. */
object TidbitImages {
    private val cache = LruCache<String, ImageBitmap>(24)

    suspend fun load(a: MainActivity, t: Tidbit): ImageBitmap? {
        // Keyed on updated time so a changed image is fetched again.
        val key = t.id + t.updatedSec
        cache.get(key)?.let { return it }
        val (server, token) = a.account() ?: return null
        val img = withContext(Dispatchers.IO) {
            val bytes = TidbitsApi.fileBytes(server, token, t.id) ?: return@withContext null
            val opts = BitmapFactory.Options()
            opts.inSampleSize = 2
            // Only large files are decoded at half size.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, if (bytes.size <= 2_000_000) null else opts)
                ?: return@withContext null
            bmp.asImageBitmap()
        }
        img?.let { cache.put(key, it) }
        return img
    }
}
