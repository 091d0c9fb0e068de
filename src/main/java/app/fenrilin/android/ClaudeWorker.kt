/*
 * Has the StayPuller server read a saved scan, as unique background work per scan. doWork sends the
 * scan (or its reading copy when it is large) through ClaudeReader.read and applies the reading:
 * the title and document type, the contact and payment offers on the scan record, the key dates as
 * reminders, the search-index entry, and an "extracted text" copy of the PDF next to the scan that
 * is queued to replace the pod's copy, under the new name when renaming is on and the scan still
 * has its generated name. The scan's claude field tracks it: "reading", then "done" or "failed".
 */
package app.fenrilin.android

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClaudeWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = Store(applicationContext)
        val id = inputData.getString(KEY_ID) ?: return@withContext Result.success()
        // A scan deleted meanwhile has nothing left to read.
        val scan = store.scan(id) ?: return@withContext Result.success()
        // Reading turned off: the scan stays unread instead of showing "Reading…" for ever.
        if (!store.claudeActive()) {
            store.updateScan(id) { it.copy(claude = "") }
            return@withContext Result.success()
        }
        if (!inputData.getBoolean(KEY_FORCE, false) && scan.claude == "done") return@withContext Result.success()
        val original = File(scan.file)
        if (!original.isFile || original.length() == 0L) {
            store.updateScan(id) { it.copy(claude = "failed") }
            store.log("Couldn't read ${scan.name}: the original scan is no longer on the phone")
            return@withContext Result.success()
        }
        val server = store.stayPullerServer
        val token = store.stayPullerToken()
        if (server == null || token == null) return@withContext later()
        // Big PDFs go as their flattened reading copy; small ones come back unchanged.
        val sent = ReadingCopy.of(applicationContext, original, applicationContext.cacheDir) ?: original
        val result = try {
            ClaudeReader.read(server, token, sent)
        } finally {
            if (sent != original) sent.delete()
        }
        when (result) {
            is ClaudeReader.Result.Retry -> {
                store.log("Reading ${scan.name}: ${result.reason}")
                later()
            }
            is ClaudeReader.Result.Fail -> {
                store.updateScan(id) { it.copy(claude = "failed") }
                store.log("Couldn't read ${scan.name}: ${result.reason}")
                Result.success()
            }
            is ClaudeReader.Result.Ok -> {
                apply(store, scan, original, result.reading)
                Result.success()
            }
        }
    }

    /** Retry with backoff; after MAX_ATTEMPTS the scan stays "reading" for [resumePending]. */
    private fun later(): Result = if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.success()

    private fun apply(store: Store, scan: ScanRecord, original: File, reading: ClaudeReader.Reading) {
        val ctx = applicationContext
        val title = reading.title.ifEmpty { scan.title.ifEmpty { scan.name.removeSuffix(".pdf") } }
        val extracted = extractedFile(original)
        ExtractedTextPdf.append(
            ctx, original, title, reading.markdown, extracted,
            reading.printedTextSummarized, store.notes(scan.id),
        )
        // Only a scan that still carries its generated name is renamed, and only when allowed.
        val rename = store.renameScans && scan.autoNamed && reading.title.isNotEmpty()
        store.updateScan(scan.id) {
            it.copy(
                claude = "done", title = title, docType = reading.documentType,
                contact = reading.contact?.toJson(), payment = reading.payment?.toJson(),
                autoNamed = it.autoNamed && !rename,
            )
        }
        val payment = reading.payment?.toJson()
        Reminders.setForScan(ctx, scan.id, title, reading.keyDates, payment)
        val path = store.scan(scan.id)?.path ?: "Scans/${scan.name}"
        SearchIndex.putAndSync(
            ctx,
            IndexEntry(scan.id, path, title, reading.documentType, scan.time, SearchIndex.factsFor(reading), reading.markdown),
        )
        val dest = if (rename) "Scans/$title.pdf" else path
        UploadQueue.add(ctx, listOf(UploadItem(extracted.path, dest, false, scan.id, replace = true, rename = rename)))
        store.log("Read \"$title\"")
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_FORCE = "force"
        private const val MAX_ATTEMPTS = 5

        /**
         * Queue the reading of scan [id]. A reading already queued for it is kept, unless [force]
         * (read again), which replaces it and reads even a scan that was read before.
         */
        fun enqueue(ctx: Context, id: String, force: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<ClaudeWorker>()
                .setInputData(workDataOf(KEY_ID to id, KEY_FORCE to force))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "claude-$id",
                if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /** Queue again every scan still waiting to be read, e.g. after the app was killed. */
        fun resumePending(ctx: Context) {
            Store(ctx).scans().filter { it.claude == "reading" }.forEach { enqueue(ctx, it.id) }
        }

        /** The copy of [scanPdf] with its extracted text, kept next to it. */
        fun extractedFile(scanPdf: File): File = File(scanPdf.parentFile, "${scanPdf.nameWithoutExtension}-text.pdf")
    }
}
