/*
 * Lets WorkManager drain ShareQueue on the IO dispatcher: Done ends the work, and Waiting asks for
 * a retry using the linear backoff set in startIfAny.
 */
package app.fenrilin.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Drains pending Share-to-StayPuller; see ShareQueue. */
class ShareWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        when (ShareQueue.process(applicationContext)) {
            ShareQueue.Result.Done -> Result.success()
            // After 20 runs the work reports success, but waiting shares remain saved in the queue
            // file until startIfAny enqueues again.
            ShareQueue.Result.Waiting ->
                if (runAttemptCount < 20) Result.retry() else Result.success()
        }
    }
}
