/*
 * Loads a value on the IO dispatcher and always passes set a Loaded result: either the fresh
 * value, or the previous value paired with an error message.
 */
package app.fenrilin.android

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [fetch] on the IO dispatcher and keeps the last good [current] value if it fails. */
private suspend fun <T> loadWithFallback(
    set: (MainActivity.Loaded<T>) -> Unit,
    current: MainActivity.Loaded<T>,
    fetch: (String, String) -> T,
    server: String,
    token: String,
) = set(
    try {
        MainActivity.Loaded(withContext(Dispatchers.IO) { fetch(server, token) })
    } catch (e: IOException) {
        // Only IOException is caught here; a fixed message stands in when the exception has none.
        MainActivity.Loaded(current.value, e.message ?: "Couldn't reach your Storage Pod just now.")
    },
)
