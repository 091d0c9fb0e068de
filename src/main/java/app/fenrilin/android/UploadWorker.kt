/*
 * Runs as a coroutine worker on the IO dispatcher. It first resolves the storage target from
 * Store, then repeatedly takes the head of UploadQueue, hands it to Uploader and acts on the
 * outcome until the queue is empty or the worker is stopped. Items leave the queue only on Done or
 * Skip, so after a Retry the same item stays first for the next run. The notification is refreshed
 * with the remaining count after each item, and a full drain hands off to ShareQueue.
 */
package app.fenrilin.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Foreground upload worker that drains the queue. It holds a foreground
 * notification for its whole run and processes jobs strictly in queue order.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    companion object {
        private const val CHANNEL = "uploads"
        private const val NOTIFICATION_ID = 1
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val store = Store(ctx)
        val storage = try {
            store.storage()
        } catch (e: DriveNotPluggedIn) {
            // No drive attached: end quietly without counting a failure.
            return@withContext Result.success()
        } catch (e: IOException) {
            // Give up on problems that won't recover on their own, or after
            // five attempts; otherwise retry.
            if (e is StayPuller.Failure && e.problem != StayPuller.Problem.OTHER
                || runAttemptCount >= 5) { store.setLastError(e.message); return@withContext Result.success() }
            // Reached for an OTHER problem or any other IOException while runAttemptCount is below
            // 5. The count starts at 0, so runs 0 to 4 retry and the sixth run records the error
            // and ends.
            store.setLastError(e.message)
            return@withContext Result.retry()
        }
        if (storage == null) {
            store.setLastError("Not signed in.")
            return@withContext Result.success()
        }
        // A failure to enter the foreground is ignored, and the uploads go ahead anyway.
        runCatching { setForeground(foregroundInfo(UploadQueue.size(ctx))) }

        while (!isStopped) {
            val item = UploadQueue.peek(ctx) ?: break
            when (val out = Uploader.upload(ctx, storage, item)) {
                is Uploader.Outcome.Done -> {
                    UploadQueue.remove(ctx, item)
                    store.setLastError(null)
                }
                is Uploader.Outcome.Skip -> {
                    // Permanent failure: drop it so it can't block the queue,
                    // and record why in the log.
                    UploadQueue.remove(ctx, item)
                    store.log(out.reason)
                }
                is Uploader.Outcome.Retry -> {
                    store.setLastError(out.reason)
                    // Ends the whole run on the first Retry and leaves the item at the head. The
                    // result depends on the storage type: success for DriveStorage and a retry
                    // otherwise.
                    return@withContext if (storage is DriveStorage) Result.success() else Result.retry()
                }
            }
            runCatching { setForeground(foregroundInfo(UploadQueue.size(ctx))) }
        }
        // Queue drained: start any pending shares.
        if (!isStopped) ShareQueue.startIfAny(ctx)
        // A stopped worker asks to be rescheduled; a clean drain is success().
        if (isStopped) Result.retry() else Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Builds the same notification from the current queue size, so it matches what doWork
        // shows.
        return foregroundInfo(UploadQueue.size(applicationContext))
    }

    private fun foregroundInfo(remaining: Int): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Uploads", NotificationManager.IMPORTANCE_LOW))
        val note = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_scan)
            .setContentTitle("Uploading to Storage Pod")
            .setContentText(if (remaining == 1) "1 file left" else "$remaining files left")
            .setOngoing(true).setSilent(true).build()
        // The constructor that takes a service type is used only on API 29 and later, where
        // foreground service types exist.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(NOTIFICATION_ID, note)
    }
}
