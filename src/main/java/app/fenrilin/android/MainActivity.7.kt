/*
 * Routes taps, searches, shares and saves between the UI and the pod, and starts each network step
 * in lifecycleScope with the blocking call moved to Dispatchers.IO. Each step reports its outcome
 * by setting message, shareError or saveError. Share and save confirmations check the typed text
 * first, and only valid input sets the busy state and launches work. Actions on shared files need
 * the credentials from account(), and they quietly do nothing when it returns null.
 */
package app.fenrilin.android

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // Set just before this activity hands a file to a viewer app.
    private var returningFromOwnScreen = false

    companion object {
        @Volatile
        var visible = false
    }

    // ── Share ─────────────────────────────────────────────────────────────

    /** Where a tap on a pod file goes. PDFs open in the in-app viewer; other
     *  types hand off to a matching viewer app through a chooser. */
    fun openPodFile(path: String) {
        // A path with no '/' is used whole as the name.
        val name = path.substringAfterLast('/')
        if (name.endsWith(".pdf", ignoreCase = true)) {
            // A PDF already in the local scan list opens directly. Any other PDF gets a "pod:" key
            // and a title with the last four characters dropped, so "Lease.PDF" becomes "Lease".
            val own = store.scans().firstOrNull { it.path == path }
            if (own != null) openViewer(own) else openPdfAt("pod:$path", name.dropLast(4), path)
            return
        }
        // While one non-PDF download is in flight, further taps are ignored. The finally block
        // clears openingPath, so a failed open doesn't block later taps.
        if (openingPath != null) return
        openingPath = path
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { fetchPodFile(this@MainActivity, name, path) }
                val uri = FileProvider.getUriForFile(this@MainActivity, packageName + ".files", file)
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
                    ?: "*/*"
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Set before startActivity, so the flag is already true when the chooser covers
                // this activity.
                returningFromOwnScreen = true
                startActivity(Intent.createChooser(view, name))
            } catch (_: ActivityNotFoundException) {
                message = "No app on this phone opens $name."
            } catch (_: Exception) {
                message = "Couldn't download $name. Check your connection."
            } finally {
                openingPath = null
            }
        }
    }

    /** Search the pod by name; done gets the results, or a message when there
     *  is no signed-in account. */
    fun searchPod(query: String, done: (List<StayPuller.PodFile>, String?) -> Unit) {
        val creds = account()
        // With no account, done is called at once and no coroutine is launched.
        if (creds == null) {
            done(emptyList(), "Sign in to your StayPuller account to share files.")
            return
        }
        val (base, token) = creds
        lifecycleScope.launch { searchPodFiles(done, base, token, query) }
    }

    /** A pending share: files picked in the pod, or files shared in from
     *  other apps. */
    sealed interface SharePrompt {
        class InPod(
            val paths: List<String>,
            val names: List<String>,
        ) : SharePrompt

        class FromApps(val files: List<Sharing.Incoming>) : SharePrompt
    }

    fun confirmShare(emailsText: String, note: String) {
        val prompt = sharePrompt ?: return
        val emails = Sharing.splitEmails(emailsText)
        // An empty list after splitting means nothing usable was typed.
        if (emails.isEmpty()) {
            shareError = "Enter the email address of the person to share with."
            return
        }
        // Only the first bad address is named. The return inside let leaves confirmShare, so no
        // share starts.
        emails.firstOrNull { !Sharing.looksLikeEmail(it) }?.let {
            shareError = "$it is not a valid email address."
            return
        }
        // Busy is set and the old error cleared only after every address passes.
        shareBusy = true
        shareError = null
        lifecycleScope.launch { performShare(prompt, emails, note) }
    }

    fun confirmSave(folderText: String) {
        val prompt = savePrompt ?: return
        val files = prompt.files
        val folder = Sharing.cleanFolder(folderText)
        // A null from cleanFolder means the folder text was rejected, and nothing is launched.
        if (folder == null) {
            saveError = "Enter a folder, like Saved or Documents/Receipts."
            return
        }
        lifecycleScope.launch { saveFiles(prompt, folder, files) }
    }

    // ── Shares ────────────────────────────────────────────────────────────

    /** Stop sharing a file; on success the share list is reloaded. */
    fun stopSharing(s: StayPuller.Shared) {
        // Without credentials the tap does nothing and shows no message.
        val (base, token) = account() ?: return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { stopShareRequest(base, token, s) }
                message = "Sharing stopped. It's gone from their Shared Pod."
                // The list is reloaded only after the stop request returns without throwing.
                loadShares()
            } catch (e: IOException) {
                message = e.message
            }
        }
    }

    /** Save a file shared with us into our own pod. */
    fun saveSharedFile(s: StayPuller.Shared) {
        val (base, token) = account() ?: return
        // Shown before the request starts, so the user sees progress while the save runs.
        message = "Saving “${s.name}” to your Storage Pod…"
        lifecycleScope.launch {
            try {
                val where = withContext(Dispatchers.IO) { saveSharedRequest(base, token, s) }
                message = "Saved to your Storage Pod: $where"
            } catch (e: IOException) {
                message = e.message
            }
        }
    }

    /** Download a file shared with us through the system downloader, which
     *  shows it in the notification shade and lands it in Downloads. */
    fun downloadSharedFile(s: StayPuller.Shared) {
        val (base, token) = account() ?: return
        // The request carries the bearer token so the system downloader can fetch the shared item
        // by its id. The file is saved under the shared name in public Downloads.
        val request = DownloadManager.Request(Uri.parse("$base/api/v1/shared/${s.id}/download"))
            .addRequestHeader("Authorization", "Bearer $token")
            .setTitle(s.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, s.name)
        // enqueue can throw, and runCatching turns that into a message instead of a crash.
        runCatching {
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }.onSuccess {
            message = "Downloading “${s.name}” to your Downloads folder."
        }.onFailure {
            message = "The download couldn't start: ${it.message}"
        }
    }

    /**
     * Compose state, so UI reading it recomposes when it changes.
     */
    var checkingForUpdate by mutableStateOf(false)
}
