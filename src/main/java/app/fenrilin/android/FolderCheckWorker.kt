/*
 * Runs one watched-folder check on the IO dispatcher and uses its result to choose when the next
 * check runs. It then starts uploads if the queue is non-empty and resumes pending Claude work,
 * and re-arms the trigger when the input data asks for it.
 */
package app.fenrilin.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Worker that checks the watched folders and schedules the next check. */
class FolderCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        try {
            // A missing force flag reads as false.
            when (FolderWatch.checkAll(applicationContext, inputData.getBoolean(KEY_FORCE, false))) {
                // DONE resets the soon-check streak, waiting on new files schedules a check soon,
                // and throttled schedules one later.
                FolderWatch.CheckResult.DONE -> Work.resetSoonStreak(applicationContext)
                FolderWatch.CheckResult.WAITING_ON_NEW_FILES -> Work.checkSoon(applicationContext)
                FolderWatch.CheckResult.THROTTLED -> Work.checkLater(applicationContext)
            }
            if (UploadQueue.size(applicationContext) > 0) Work.startUploads(applicationContext)
            ClaudeWorker.resumePending(applicationContext)
            Result.success()
        } finally {
            // Re-arm in finally so the trigger stays armed even when the check throws.
            if (inputData.getBoolean(KEY_TRIGGER, false)) Work.armTrigger(applicationContext, true)
        }
    }

    /**
     * Input-data keys; a missing key reads as false.
     */
    companion object {
        const val KEY_FORCE = "force"
        const val KEY_TRIGGER = "trigger"
    }
}
