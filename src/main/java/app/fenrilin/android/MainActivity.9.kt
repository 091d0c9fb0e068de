/*
 * Handles the activity's user actions: opening, sharing and printing scan PDFs, sending the user
 * to outside apps, closing reminders, and managing watched folders and upload settings. PDF work
 * runs in coroutines on lifecycleScope, and file fetching moves to Dispatchers.IO. The viewer
 * state is set at once and then replaced by a copy that carries either the PDF or an error. Each
 * launch of another app's screen first sets returningFromOwnScreen, and clears it again where the
 * launch is caught failing. Folder edits rewrite the whole list through store.saveFolders, then
 * ask Work to re-check or re-arm.
 */
package app.fenrilin.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Volatile, so a write on one thread is seen at once by reads on any other thread.
         */
        @Volatile
        var visible = false
    }

    /** Show the viewer at once and fill in the file once it has been fetched. */
    private fun openPdfAt(id: String, title: String, path: String) {
        // The viewer shows before the download starts, named by the last path segment, so
        // "Scans/Rent.pdf" gives "Rent.pdf".
        viewer = Viewer(id, title, name = path.substringAfterLast('/'))
        lifecycleScope.launch {
            viewer = try {
                val file = withContext(Dispatchers.IO) { downloadPdf(id, path) }
                // If the viewer was set to null while downloading, copy on null leaves it null, so
                // the result is dropped.
                viewer?.copy(pdf = file)
            } catch (e: Exception) {
                viewer?.copy(error = "Couldn't download ${path.substringAfterLast('/')}. Check your connection.")
            }
        }
    }

    fun openViewer(scan: ScanRecord) {
        // Any open preview is cleared first, so it does not stay up under the viewer.
        setPreviewScan(null)
        viewer = Viewer(scan.id, titleOf(scan), name = scan.path?.substringAfterLast('/') ?: scan.name)
        lifecycleScope.launch {
            viewer = try {
                // currentPdf returns the file and a label as a pair, and both go into the viewer.
                val (file, label) = currentPdf(scan)
                viewer?.copy(pdf = file, label = label)
            } catch (e: Exception) {
                viewer?.copy(error = e.message ?: "The PDF couldn't be opened.")
            }
        }
    }

    /** Share the scan's current PDF under its file name. */
    fun shareScan(scan: ScanRecord) {
        lifecycleScope.launch {
            try {
                val file = currentPdf(scan).first
                sharePdf(file, scan.path?.substringAfterLast('/') ?: scan.name, titleOf(scan))
            } catch (e: Exception) {
                message = e.message ?: "The PDF couldn't be shared."
            }
        }
    }

    fun sharePdf(file: File, fileName: String, title: String) {
        // Only the latest shared copy is kept; characters not allowed in file names become dashes.
        val dir = File(cacheDir, "share").apply { mkdirs() }
        // Emptying the folder first removes the previous shared copy, so the cache holds only one
        // at a time.
        dir.listFiles()?.forEach { it.delete() }
        // For example, "Rent: May?.pdf" becomes "Rent- May-.pdf", and an empty name falls back to
        // "Scan.pdf".
        val safe = fileName.replace(Regex("[/\\\\:*?\"<>|]"), "-").ifEmpty { "Scan.pdf" }
        val out = File(dir, safe)
        file.copyTo(out, overwrite = true)

        // The authority is the package name plus ".files", so it must match the FileProvider
        // authority the app declares.
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", out)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        returningFromOwnScreen = true
        startActivity(Intent.createChooser(send, "Share \"$title\""))
    }

    /** Hand the file to the system print service. */
    fun printPdf(file: File, title: String) {
        // The adapter streams the file's bytes unchanged, with no page layout of its own.
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                // A cancelled layout must be reported through the callback, or the print job waits
                // for an answer.
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                    return
                }
                val info = PrintDocumentInfo.Builder(title)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()
                // The true argument reports that the layout changed, so the print framework goes
                // on to request a write.
                callback.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                try {
                    // The whole file is written whatever pages were asked for, which is why every
                    // page is reported as written.
                    file.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
                    }
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    // A failed copy reports its message instead of throwing, so the print service
                    // can show the failure.
                    callback.onWriteFailed(e.message)
                }
            }
        }
        returningFromOwnScreen = true
        // Passing null attributes lets the print dialog choose its defaults.
        getSystemService(PrintManager::class.java).print(title, adapter, null)
    }

    /** Close settings and show the pay sheet for this payment. */
    fun openPay(title: String, reminder: Reminder?, payment: PaymentInfo) {
        setShowSettings(false)
        setPayTarget(PayTarget(title, reminder, payment))
    }

    /** Open the payment link in a browser; nothing happens for an empty link. */
    fun openPaymentSite(url: String) {
        val clean = PaymentInfo.normalizeUrl(url)
        if (clean.isEmpty()) return
        returningFromOwnScreen = true
        // CATEGORY_BROWSABLE restricts the intent to apps that accept links opened from a browser.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clean))
                .addCategory(Intent.CATEGORY_BROWSABLE))
        }.onFailure {
            // The flag is reset because the user never left the app.
            returningFromOwnScreen = false
            message = "No browser was found."
        }
    }

    /** ACTION_DIAL, not VIEW: the number goes in the dialler to read back and call,
     *  and nothing is dialled without the user pressing call. */
    fun dial(phone: String) {
        returningFromOwnScreen = true
        runCatching {
            // Uri.encode escapes spaces and "+", so "+44 20" becomes "tel:%2B44%2020" and the
            // dialler decodes it back.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))))
        }.onFailure {
            returningFromOwnScreen = false
            message = "No phone app was found."
        }
    }

    fun copyToClipboard(label: String, value: String) {
        val cm = getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        // Android 13 already toasts every clipboard write itself.
        if (Build.VERSION.SDK_INT < 33) message = "$label copied"
    }

    fun markReminderDone(reminder: Reminder) {
        // The reminder is marked done and its sheet closed before the scan is touched.
        Reminders.markDone(this, reminder.id)
        setOpenReminder(null)
        // Record the closing as a note on the scan.
        store.addNote(reminder.scanId,
            "Marked done: ${reminder.description} (due ${reminder.dateLabel()})")
        // Queue the scan for upload again.
        val scan = store.scan(reminder.scanId)
        // Falls back to the path saved on the reminder when the scan is gone from the store or has
        // no path, and skips the upload when neither exists.
        val localPath = scan?.path ?: reminder.scanPath
        if (localPath != null) {
            // Re-queues just this one file for upload.
            UploadQueue.add(this, listOf(UploadItem("", localPath, false, reminder.scanId,
                viaQueue = true)))
        }
        store.log("Marked done: ${reminder.description}")
    }

    fun setReminderNotifications(on: Boolean) {
        store.setReminderNotifications(on)
        // Android 13 needs the runtime permission before notifications can be posted.
        if (on && Build.VERSION.SDK_INT >= 33) {
            // The result callback is empty, so the setting stays on even if the user denies the
            // permission.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    fun dismissContact(scan: ScanRecord) {
        store.updateScan(scan.id) { it.copy(contactDismissed = true) }
    }

    private var returningFromOwnScreen = false

    /**
     * Launchers are registered as field initializers, because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private val legacyStoragePermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) setShowFolderBrowser(true)
        }
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    fun disconnect() {
        setShowSettings(false)
        store.clearAccount()
    }

    fun signOutOrDisconnect() {
        // Signs out when store.usingStayPuller() is true, and otherwise clears the saved account
        // through disconnect().
        if (store.usingStayPuller()) {
            signOut()
        } else {
            disconnect()
        }
    }

    fun openTokenPage() {
        returningFromOwnScreen = true
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://github.com/settings/personal-access-tokens/new")))
    }

    /** Android 11+ needs all-files access; older versions ask for plain read permission. */
    fun addFolderClicked() {
        // On Android 11 and later only hasStorageAccess counts, while older versions also need the
        // runtime read permission.
        if (FolderWatch.hasStorageAccess() && (Build.VERSION.SDK_INT >= 30 || hasLegacyRead())) {
            setShowFolderBrowser(true)
        } else if (Build.VERSION.SDK_INT >= 30) {
            setShowStorageExplainer(true)
        } else {
            legacyStoragePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun hasLegacyRead(): Boolean =
        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** Try the per-app settings page first, then the general all-files access list. */
    fun openAllFilesAccessSettings() {
        setShowStorageExplainer(false)
        returningFromOwnScreen = true
        // This is the per-app all-files access settings page, opened with the package URI.
        val intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
            Uri.parse("package:$packageName"))
        runCatching {
            startActivity(intent)
        }.onFailure {
            // The fallback list is tried only when the per-app page fails to start.
            startActivity(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"))
        }
    }

    fun addFolder(dir: File) {
        setShowFolderBrowser(false)
        val current = store.folders()
        // Folders are matched by path, so adding the same directory twice only shows a message.
        if (current.any { it.path == dir.path }) {
            message = "${dir.name} is already being watched."
            return
        }
        // The storage root is named "Phone", with destination "Android/Phone", and a "Downloads"
        // folder gets "Android/Downloads".
        val name = if (dir == storageRoot()) "Phone" else dir.name
        val folder = WatchedFolder(dir.path, name, "Android/$name")
        store.saveFolders(current + folder)
        store.log("Watching ${relativeToRoot(dir)}")
        message = "Watching ${dir.name}. Existing files will be copied too."
        // Runs after the save, so the check sees the new folder.
        Work.checkNow(this, true)
        Work.armTrigger(this, false)
    }

    /** Trims spaces and slashes from the destination and collapses repeated slashes. */
    fun updateDestination(folder: WatchedFolder, dest: String) {
        // For example, " /Bills//Home/ " becomes "Bills/Home".
        val clean = dest.trim().trim('/').replace(Regex("/+"), "/")
        store.saveFolders(store.folders().map {
            if (it.path == folder.path) it.copy(dest = clean) else it
        })
    }

    fun removeFolder(folder: WatchedFolder) {
        // The saved list is updated before FolderWatch.forget, and the trigger is re-armed for the
        // folders that remain.
        store.saveFolders(store.folders().filter { it.path != folder.path })
        FolderWatch.forget(this, folder)
        Work.armTrigger(this, false)
        store.log("Stopped watching ${folder.name}")
    }

    fun setWifiOnly(on: Boolean) {
        store.setWifiOnly(on)
        // Uploads restart only when the queue holds items.
        if (UploadQueue.size(this) > 0) {
            Work.startUploads(this, true)
        }
    }
}
