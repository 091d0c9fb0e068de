/*
 * Runs the search-index rebuild as unique background work and records its outcome in shared
 * preferences. doWork loads the storage, posts status strings while SearchIndex.rebuild runs, and
 * on success clears the status and sets indexBuilt. ensureBuilt reads that flag to decide whether
 * to call enqueue, so the flag links finished runs to future queuing.
 */
package app.fenrilin.android

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the on-device search index in the background. Unique work: re-running it is a no-op
 *  while one is in flight. Progress and errors are reported through the `indexStatus` pref,
 *  and a completed build sets the `indexBuilt` stamp. */
class IndexRebuildWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Runs on the IO dispatcher, and every exit returns success or retry, never failure, so a
     * build that keeps failing ends quietly once the attempt cap is reached.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = Store(applicationContext)
        val storage = try {
            store.storage()
        } catch (e: IOException) {
            store.prefs.edit().putString("indexStatus", "Couldn't update: ${e.message}").apply()
            // A pull failure with a known problem will not fix itself by retrying; otherwise
            // retry until the attempt budget runs out.
            val terminal = e is StayPuller.Failure && e.problem != StayPuller.Problem.OTHER
            // runAttemptCount starts at 0, so with a cap of 5 the sixth run gives up; for example,
            // a count of 2 with an OTHER problem retries.
            return@withContext if (terminal || runAttemptCount >= 5) Result.success() else Result.retry()
        }
        if (storage == null) return@withContext Result.success() // nothing to index
        store.prefs.edit().putString("indexStatus", "Updating…").apply()
        try {
            val added = SearchIndex.rebuild(applicationContext, storage) { detail ->
                store.prefs.edit().putString("indexStatus", "Updating… $detail").apply()
            }
            // One edit sets the flag and removes the status together, so no reader sees the flag
            // alongside a stale error message.
            store.prefs.edit().putBoolean("indexBuilt", true).remove("indexStatus").apply()
            if (added > 0) store.log("Search index: added $added document(s)")
            Result.success()
        } catch (e: Exception) {
            store.prefs.edit().putString("indexStatus", "Couldn't update: ${e.message}").apply()
            // indexBuilt stays unset, so ensureBuilt queues it again later
            if (runAttemptCount < 5) Result.retry() else Result.success()
        }
    }

    companion object {
        /**
         * KEEP leaves an already queued or running build in place, while replace = true cancels it
         * and runs this request instead; retries back off exponentially from one minute.
         */
        fun enqueue(ctx: Context, replace: Boolean = false) {
            val req = OneTimeWorkRequest.Builder(IndexRebuildWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "index-rebuild",
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                req,
            )
        }

        /** Idempotent kick: queues a build only when connected and the rebuild stamp has never
         *  been written. Unique work absorbs any duplicate with an in-flight build. */
        fun ensureBuilt(ctx: Context) {
            val store = Store(ctx)
            if (store.connected() && !store.prefs.getBoolean("indexBuilt", false)) {
                enqueue(ctx)
            }
        }
    }
}
