/*
 * Fetches a tidbit's file bytes and writes them to a content URI, both on the IO dispatcher, then
 * reports the result.
 */
package app.fenrilin.android

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads a tidbit's file bytes and writes them to [uri]. */
suspend fun tidbitSaver(activity: MainActivity, server: String, token: String, t: Tidbit, uri: Uri) {
    val ok = withContext(Dispatchers.IO) {
        val bytes = TidbitsApi.fileBytes(server, token, t.id)
        if (bytes != null) {
            try {
                activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
            } catch (e: IOException) { false }
        } else false
    }
    // The message is set after leaving the IO context.
    activity.message = if (ok) "Saved." else "Couldn't save that file."
}
