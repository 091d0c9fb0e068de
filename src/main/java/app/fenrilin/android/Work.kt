package app.fenrilin.android

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** All background work goes through WorkManager — it survives app death and reboots. */
object Work {
    private const val UPLOADS = "uploads"
    private const val PERIODIC_CHECK = "folder-check-periodic"
    private const val TRIGGER_CHECK = "folder-check-trigger"
    private const val CHECK_NOW = "folder-check-now"
    private const val CHECK_SOON = "folder-check-soon"
    private const val CHECK_LATER = "folder-check-later"
    private const val MAX_SOON_CHECKS = 2

    private fun network(ctx: Context): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(
                if (Store(ctx).wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            ).build()

    /** One chain of uploads at a time; KEEP lets an in-flight run finish on its own. */
    fun startUploads(ctx: Context, restart: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(network(ctx))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            UPLOADS,
            if (restart) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Retry the queue now. A running upload is left alone; otherwise, if the queue
     * holds anything, a new run replaces any waiting one. The check stays off the
     * main thread.
     */
    fun retryUploadsNow(ctx: Context) {
        Thread {
            val wm = WorkManager.getInstance(ctx)
            // Any failure to read the work state counts as not running, so a restart is still
            // tried.
            val running = try {
                wm.getWorkInfosForUniqueWork(UPLOADS).get()
                    .any { it.state == WorkInfo.State.RUNNING }
            } catch (e: Throwable) { false }
            // REPLACE only when nothing is running, so a live upload is never cancelled; an empty
            // queue starts no run.
            if (!running && UploadQueue.size(ctx) > 0) startUploads(ctx, restart = true)
        }.start()
    }

    /** Heartbeat (also guarantees a catch-up scan even if a content trigger was lost). */
    fun scheduleChecks(ctx: Context) {
        // 30 minutes is above WorkManager's 15-minute minimum for periodic work; UPDATE keeps the
        // existing schedule while applying any new request settings.
        val periodic = PeriodicWorkRequestBuilder<FolderCheckWorker>(30, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            PERIODIC_CHECK, ExistingPeriodicWorkPolicy.UPDATE, periodic
        )
        armTrigger(ctx, fromWorker = false)
        Reminders.schedule(ctx)
    }

    /**
     * Fire the check when images, videos or other files appear.
     * Must be (re)armed right after every run because ContentUri triggers fire once.
     */
    fun armTrigger(ctx: Context, fromWorker: Boolean) {
        val wm = WorkManager.getInstance(ctx)
        // With no watched folders the trigger is cancelled and not re-armed.
        if (Store(ctx).folders().isEmpty()) {
            wm.cancelUniqueWork(TRIGGER_CHECK)
            return
        }
        val constraints = Constraints.Builder()
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(60, TimeUnit.SECONDS)
            .setTriggerContentMaxDelay(5, TimeUnit.MINUTES)
            .apply {
                // Watched folders that aren't photo/video collections never fire the
                // triggers above; watch downloads (or the whole files collection on
                // older versions) as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    addContentUriTrigger(MediaStore.Downloads.EXTERNAL_CONTENT_URI, true)
                } else {
                    @Suppress("DEPRECATION")
                    addContentUriTrigger(MediaStore.Files.getContentUri("external"), true)
                }
            }
            .build()
        val request = OneTimeWorkRequestBuilder<FolderCheckWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf(FolderCheckWorker.KEY_TRIGGER to true))
            .build()
        wm.enqueueUniqueWork(
            TRIGGER_CHECK,
            if (fromWorker) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * A check after a short delay. The streak guards against loops: it stops after
     * MAX_SOON_CHECKS consecutive rounds until resetSoonStreak is called.
     */
    fun checkSoon(ctx: Context) {
        val prefs = Store(ctx).prefs
        val streak = prefs.getInt("soonStreak", 0)
        // With MAX_SOON_CHECKS = 2, at most two checks are scheduled this way until
        // resetSoonStreak sets the streak back to 0.
        if (streak >= MAX_SOON_CHECKS) return
        // The streak is counted even if KEEP drops the request because one is already waiting.
        prefs.edit().putInt("soonStreak", streak + 1).apply()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            CHECK_SOON, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<FolderCheckWorker>()
                .setInitialDelay(30, TimeUnit.SECONDS).build()
        )
    }

    /** Lets checkSoon schedule checks again. */
    fun resetSoonStreak(ctx: Context) {
        Store(ctx).prefs.edit().putInt("soonStreak", 0).apply()
    }

    /** A check after a 5-minute wait, so new files need not wait for the next heartbeat. */
    fun checkLater(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            CHECK_LATER, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<FolderCheckWorker>()
                .setInitialDelay(5, TimeUnit.MINUTES).build()
        )
    }

    /**
     * A full folder check, immediately, skipping the heartbeat's wait. With force,
     * REPLACE cancels a check already queued or running so this one always happens.
     */
    fun checkNow(ctx: Context, force: Boolean = false) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            CHECK_NOW,
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<FolderCheckWorker>()
                .setInputData(workDataOf(FolderCheckWorker.KEY_FORCE to force)).build()
        )
    }
}
