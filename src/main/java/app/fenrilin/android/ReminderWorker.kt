package app.fenrilin.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Worker that syncs the reminders board with the pod, then fires the due reminder notifications. */
class ReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Web completions land first, so a reminder done on the web board does not buzz.
        RemindersSync.run(applicationContext)
        // Success is reported whenever notifyDue returns, so WorkManager does not retry this run.
        Reminders.notifyDue(applicationContext)
        return ListenableWorker.Result.success()
    }
}
