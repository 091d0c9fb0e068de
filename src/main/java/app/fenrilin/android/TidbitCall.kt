/*
 * Runs a tidbit server call on the IO dispatcher, then reports the outcome through the activity
 * back on the caller's context.
 */
package app.fenrilin.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [call] off the main thread; on success hands the value to [after],
 *  shows [okMsg] if given and refreshes the tidbits, otherwise shows the error. */
private suspend inline fun <T> tidbitCall(
    activity: MainActivity,
    crossinline after: (T) -> Unit,
    okMsg: String?,
    crossinline call: (String, String) -> Res<T?>,
    server: String,
    token: String
) {
    val r = withContext(Dispatchers.IO) { call(server, token) }
    // A null value counts as failure, so r.error is shown.
    if (r.value != null) {
        after(r.value)
        if (okMsg != null) activity.message = okMsg
        activity.refreshTidbits()
    } else activity.message = r.error
}
