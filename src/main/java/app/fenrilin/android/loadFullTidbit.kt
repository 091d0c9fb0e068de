/*
 * Fetches a tidbit's full form on the IO dispatcher and calls done only when a non-null value came
 * back.
 */
package app.fenrilin.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadFullTidbit(done: (Tidbit) -> Unit, server: String, token: String, t: Tidbit) {
    val full = withContext(Dispatchers.IO) { fetchFullTidbit(server, token, t) }.value
    if (full != null) done(full)
}
