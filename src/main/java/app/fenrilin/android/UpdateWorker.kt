package app.fenrilin.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A background CoroutineWorker that runs the updater. */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Network and file work run off the main thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = Store(applicationContext)
        // Runs only when updates are enabled and the saved "auto" toggle is on.
        if (!Updater.enabled || !store.autoUpdate) return@withContext Result.success()
        // Even a failed check returns success so WorkManager does not retry; the error message is
        // kept for display instead.
        try { Updater.run(applicationContext, false); Result.success() }
        catch (e: IOException) { store.updateProblem = e.message; Result.success() }
    }
}
