/*
 * Checks the trimmed token by loading the user and ensuring the repo off the main thread. The
 * account is stored only if both succeed; onResult gets null or an error text.
 */
package app.fenrilin.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.connect(onResult: (String?) -> Unit, token: String) {
    val error = withContext(Dispatchers.IO) {
        try {
            val api = GitHub(token.trim())
            val user = api.currentUser()
            api.ensureRepo(user)
            store.setAccount(token.trim(), user)
            null
        } catch (e: Exception) {
            e.message ?: "Couldn't connect."
        }
    }
    onResult(error)
    // afterConnect runs only after onResult has seen success.
    if (error == null) afterConnect()
}
