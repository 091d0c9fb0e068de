/*
 * Connects a GitHub token off the main thread. It reads the token's login, makes sure the vault
 * repository exists, and stores the trimmed token and login; any exception becomes the message
 * passed to onResult. On success it then asks for notification permission on Android 13 and later
 * and calls Work.checkNow and IndexRebuildWorker.ensureBuilt.
 */
package app.fenrilin.android

import android.Manifest
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityConnect(
    private val onResult: (String?) -> Unit,
    private val activity: MainActivity,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null means connected; otherwise the error message to show.
        val error = withContext(Dispatchers.IO) {
            try {
                val client = GitHub(token.trim()); val owner = client.currentUser(); client.ensureRepo(owner)
                // Saved only after both calls succeed, so a rejected token stores nothing.
                activity.store.setAccount(token.trim(), owner); null
            } catch (e: Exception) { e.message ?: "Couldn't connect." }
        }
        onResult(error)
        if (error == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            Work.checkNow(activity, true); IndexRebuildWorker.ensureBuilt(activity)
        }
    }
}
