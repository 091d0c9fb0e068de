/*
 * Finishes a share prompt: the share runs on the IO dispatcher, then the result is reported
 * through setMessage and the prompt is closed. An IOException keeps the prompt open and shows the
 * error, and the busy flag is cleared on every path.
 */
package app.fenrilin.android

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.confirmShare(
    prompt: MainActivity.SharePrompt, emails: List<String>, note: String) {
    try {
        when (prompt) {
            is MainActivity.SharePrompt.FromApps -> {
                withContext(Dispatchers.IO) { Sharing.shareIncoming(this@confirmShare, prompt.files, emails, note) }
                message = "Saving to your Storage Pod, then sharing with ${emails.joinToString(", ")}…"
            }
            is MainActivity.SharePrompt.InPod -> {
                val outcome = withContext(Dispatchers.IO) { Sharing.shareExisting(this@confirmShare, prompt.paths, emails, note) }
                val okList = outcome.shared.joinToString(", ")
                // Empty when every email was sent, so the extra sentence is dropped.
                val failedMail = if (outcome.emailFailed.isEmpty()) "" else " We couldn't email ${outcome.emailFailed.joinToString(", ")}."
                message = "Shared with $okList. We emailed them a link.$failedMail"
                if (showShared) loadShares()  // refresh the shared list if it's shown
            }
        }
        // Reached only if the share call returned without throwing.
        sharePrompt = null
    } catch (e: IOException) {
        shareError = e.message
    } finally {
        shareBusy = false
    }
}
