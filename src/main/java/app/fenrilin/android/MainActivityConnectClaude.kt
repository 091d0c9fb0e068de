/*
 * Verifies a Claude key off the main thread; verifyKey gives null on success, otherwise an error
 * message. On success the trimmed key is stored, Claude is enabled and the connection logged, all
 * before onResult hears the outcome.
 */
package app.fenrilin.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityConnectClaude(
    private val key: String,
    private val activity: MainActivity,
    private val onResult: (String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val trimmed = key.trim()
        val error = withContext(Dispatchers.IO) { ClaudeReader.verifyKey(trimmed) }
        if (error == null) { activity.store.setClaudeKey(trimmed); activity.store.claudeEnabled = true; activity.store.log("Connected Claude (Claude Sonnet 5.5)") }
        onResult(error)
    }
}
