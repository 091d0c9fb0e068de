/*
 * Turns user actions from the UI into store updates, background work and intents for other apps.
 * Slow calls such as the update check, the drive lookup, saving a drive and connecting run on the
 * IO dispatcher inside lifecycleScope. They report back through message and version, which the UI
 * reads. Before opening another app's screen the activity sets returningFromOwnScreen, and it
 * clears the flag again if the launch throws, so the flag stays set only when something actually
 * opened.
 */
package app.fenrilin.android

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    // Set while a screen of another app, opened from here, is in front.
    private var returningFromOwnScreen = false

    /**
     * It is registered as a field initializer so registration happens before the activity starts.
     * The empty callback ignores the answer, so a refusal just leaves notifications off.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * The checkingForUpdate guard makes repeat calls do nothing while a check is running. The
     * finally block always clears the guard and bumps version so readers redraw, even after an
     * IOException.
     */
    fun checkForUpdate() {
        if (checkingForUpdate) return
        checkingForUpdate = true
        lifecycleScope.launch {
            try {
                val installed = withContext(Dispatchers.IO) { found(this@MainActivity) }
                store.updateProblem = null
                // A null result from found gives the up-to-date message; any other value is shown
                // as the version being updated to.
                message = if (installed == null) {
                    "StayPuller 2.18 is the newest version."
                } else {
                    "Updating to StayPuller $installed…"
                }
            } catch (e: IOException) {
                // On failure the exception text is kept in store.updateProblem as well as shown; a
                // successful check clears it.
                store.updateProblem = e.message
                message = e.message
            } finally {
                checkingForUpdate = false
                version++
            }
        }
    }

    fun showAddDrive() {
        // Without storage access, only the explainer flag is raised and no lookup starts.
        if (!FolderWatch.hasStorageAccess()) {
            showStorageExplainer = true
            return
        }
        // Server and token are read before the coroutine starts, so the IO block works with fixed
        // values.
        val server = store.stayPullerServer
        val token = store.stayPullerToken()
        lifecycleScope.launch {
            driveCandidates = withContext(Dispatchers.IO) {
                findDriveCandidates(server, token, this@MainActivity)
            }
        }
    }

    fun addDrive(c: Drives.Candidate, label: String) {
        // Clearing the candidates first closes the picker even when saving then fails.
        driveCandidates = null
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { saveDriveLabel(this@MainActivity, c, label) }
                // The pod is reloaded after the label is saved; a null result leaves the store's
                // pod unchanged.
                withContext(Dispatchers.IO) { loadPod(this@MainActivity) }?.let {
                    store.setPod(it.provider, it.place, it.driveId)
                }
                version++
                val name = label.ifBlank { c.name }
                message = "\"$name\" is added. Your Storage Pod is kept on it whenever it is plugged in."
                // Queued uploads start right away: a queue size of 3 starts them, a size of 0
                // skips the call.
                if (UploadQueue.size(this@MainActivity) > 0) {
                    Work.startUploads(this@MainActivity, true)
                }
            } catch (e: IOException) {
                message = e.message ?: "Couldn't add the drive."
            }
        }
    }

    /**
     * Backed by Compose state, so assigning it recomposes its readers; null means no candidates to
     * show.
     */
    var driveCandidates: List<Drives.Candidate>? by mutableStateOf(null)

    private fun afterConnect() {
        // From Android 13 (TIRAMISU), posting notifications needs this runtime permission; older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        Work.checkNow(this, true)
        IndexRebuildWorker.ensureBuilt(this)
    }

    fun connect(token: String, onResult: (String?) -> Unit) {
        // The callback is handed unchanged to connectAndReport, which runs in lifecycleScope and
        // so ends with the activity.
        lifecycleScope.launch { connectAndReport(onResult, this@MainActivity, token) }
    }

    fun setRenameScans(on: Boolean) {
        store.renameScans = on
    }

    fun setClaudeEnabled(on: Boolean) {
        store.claudeEnabled = on
    }

    fun openAskPage() {
        returningFromOwnScreen = true
        // The page comes from the configured server, with a fixed fallback address when none is
        // set.
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("${store.stayPullerServer ?: "https://podsync.example"}/ask")),
        )
    }

    fun addToContacts(scan: ScanRecord) {
        // Returns without marking anything when the scan has no contact JSON or it fails to parse.
        val json = scan.contact ?: return
        val contact = ScannedContact.fromJson(json) ?: return
        // Clear the offer whether or not this succeeds.
        store.updateScan(scan.id) { it.copy(contactCaptured = true) }
        // ACTION_INSERT with the RawContacts content type opens a prefilled new-contact editor;
        // only non-empty simple fields are added as Insert extras.
        val intent = Intent(Intent.ACTION_INSERT).apply {
            type = ContactsContract.RawContacts.CONTENT_TYPE
            if (contact.name.isNotEmpty()) putExtra(ContactsContract.Intents.Insert.NAME, contact.name)
            if (contact.organization.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.COMPANY, contact.organization)
            }
            if (contact.jobTitle.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.jobTitle)
            }
            if (contact.address.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.POSTAL, contact.address)
            }
            // Each phone, email and website becomes its own Data row in the DATA list, all typed
            // as work. For example, two phones and one email give three rows.
            val rows = ArrayList<ContentValues>()
            contact.phones.forEach { phone ->
                rows += ContentValues().apply {
                    put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    )
                    put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                    )
                }
            }
            contact.emails.forEach { email ->
                rows += ContentValues().apply {
                    put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    )
                    put(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    put(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK,
                    )
                }
            }
            if (contact.website.isNotEmpty()) {
                rows += ContentValues().apply {
                    put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    )
                    put(ContactsContract.CommonDataKinds.Website.URL, contact.website)
                    put(
                        ContactsContract.CommonDataKinds.Website.TYPE,
                        ContactsContract.CommonDataKinds.Website.TYPE_WORK,
                    )
                }
            }
            putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, rows)
            // Come back here once the contact is saved.
            putExtra("finishActivityOnSaveCompleted", true)
        }
        returningFromOwnScreen = true
        // When no app handles the intent, startActivity throws: the flag is reset and the user is
        // told, but the scan stays marked contactCaptured.
        runCatching { startActivity(intent) }.onFailure {
            returningFromOwnScreen = false
            message = "No contacts app was found to add ${contact.label}."
        }
    }

    /// Have Claude read the original again.
    fun readAgain(scan: ScanRecord) {
        val original = File(scan.file)
        // A missing or zero-length file counts as gone, and nothing is marked or queued.
        if (!original.isFile || original.length() == 0L) {
            message = "The original scan is no longer on the phone."
            return
        }
        // Mark it before enqueueing, so the list already says so.
        store.updateScan(scan.id) { it.copy(claudeStatus = "reading") }
        ClaudeWorker.enqueue(this, scan.id, true)
        // The title falls back to the file name minus ".pdf", so "bill.pdf" shows as "bill", the
        // same rule titleOf uses.
        message = "Claude is reading \"${scan.title.ifEmpty { scan.name.removeSuffix(".pdf") }}\" again"
    }

    /// Open a calendar app with a reminder already in it.
    fun addToCalendar(r: Reminder) {
        returningFromOwnScreen = true
        runCatching {
            startActivity(
                Reminders.calendarIntent(r, store.scan(r.scanId)?.path),
            )
        }.onFailure {
            returningFromOwnScreen = false
            message = "No calendar app was found."
        }
    }

    /**
     * Runs loadCurrentPdf on the IO dispatcher so file access stays off the main thread.
     */
    private suspend fun currentPdf(scan: ScanRecord): Pair<java.io.File, String>? =
        withContext(Dispatchers.IO) { loadCurrentPdf(scan, this@MainActivity) }

    private fun titleOf(scan: ScanRecord): String =
        scan.title.ifEmpty { scan.name.removeSuffix(".pdf") }

    fun openDocument(e: IndexEntry) {
        // A scan known to the store opens in the viewer; otherwise the PDF is opened from the
        // index entry's own id, title and path.
        store.scan(e.id)?.let(::openViewer) ?: openPdfAt(e.id, e.title, e.path)
    }

    companion object {
        // Whether this activity is currently visible.
        @Volatile
        var visible = false
    }

}
