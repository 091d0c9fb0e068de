/*
 * Runs the pod file search so that callers get either the hits or an IO error message through a
 * single callback.
 */
package app.fenrilin.android

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Search the linked pod for files matching `query`. Runs the search on the IO
 *  dispatcher; `done` delivers (hits, error). */
suspend fun searchPod(
    done: (hits: List<StayPuller.PodFile>, error: String?) -> Unit,
    server: String,
    token: String,
    query: String,
) {
    try {
        done(withContext(Dispatchers.IO) { searchPodFiles(server = server, token = token, query = query) }, null)
    } catch (e: IOException) {
        // Only IOException is caught; one with no message still gives error text.
        done(emptyList(), e.message ?: "Couldn't search your pod.")
    }
}
