package app.fenrilin.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shares started from the share sheet. Each share is parked with its held files
 * until every file has reached the Storage Pod, then the whole group is shared
 * with one StayPuller.share call. The queue is kept in a JSON file so it
 * survives restarts while uploads are still in flight.
 */
object ShareQueue {

    data class Entry(
        val src: String,     // the held file, awaiting upload
        val name: String,
        var path: String?,   // set once it reaches the Pod
    )

    data class Pending(
        val id: String,              // share id
        val emails: List<String>,
        val note: String,
        val files: MutableList<Entry>,
        var tries: Int = 0,
    )

    private val lock = Any()

    private fun file(ctx: Context) = File(ctx.filesDir, "pending-shares.json")

    /**
     * A missing, empty or unreadable file yields an empty queue, so one corrupt save silently
     * drops every parked share.
     */
    private fun load(ctx: Context): MutableList<Pending> = runCatching {
        val arr = JSONArray(file(ctx).readText())
        MutableList(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val files = o.getJSONArray("files")
            Pending(
                id = o.getString("id"),
                emails = o.getJSONArray("emails").let { e -> List(e.length()) { e.getString(it) } },
                note = o.optString("note"),
                files = MutableList(files.length()) { j ->
                    val f = files.getJSONObject(j)
                    // An empty path is stored for "not yet on the Pod", so it reads back as null
                    // here.
                    Entry(f.getString("src"), f.getString("name"), f.optString("path").ifEmpty { null })
                },
                tries = o.optInt("tries"),
            )
        }
    }.getOrDefault(mutableListOf())

    private fun save(ctx: Context, list: List<Pending>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject()
                .put("id", p.id).put("emails", JSONArray(p.emails)).put("note", p.note)
                .put("tries", p.tries)
                .put("files", JSONArray(p.files.map { JSONObject().put("src", it.src).put("name", it.name).put("path", it.path ?: "") }))
            )
        }
        // Writing to a temp file and renaming it means a crash mid-write leaves the previous queue
        // intact.
        val tmp = File(ctx.filesDir, "pending-shares.json.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file(ctx))
    }

    /**
     * Every read-modify-write goes through lock, so concurrent uploaded() and process() calls
     * can't overwrite each other's save.
     */
    fun add(ctx: Context, p: Pending) = synchronized(lock) {
        load(ctx).also { it.add(p) }.let { save(ctx, it) }
    }

    fun size(ctx: Context): Int = synchronized(lock) { load(ctx).size }

    /** UploadQueue finished a held file; record where it landed on the Pod. */
    fun uploaded(ctx: Context, shareId: String, src: String, path: String) = synchronized(lock) {
        val all = load(ctx)
        // Fill it in wherever it sits: a share can have several uploads in flight.
        all.firstOrNull { it.id == shareId }?.files?.firstOrNull { it.src == src }?.path = path
        save(ctx, all)
    }

    fun startIfAny(ctx: Context) {
        // Nothing is parked, so no worker is scheduled.
        if (size(ctx) == 0) return
        // REPLACE restarts any running or queued drain, so a share added mid-run is picked up by a
        // fresh pass.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "share-pending",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ShareWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    sealed class Result { object Done : Result(); object Waiting : Result() }

    /**
     * Waiting means at least one share is still parked and should be retried; Done means the queue
     * holds nothing this pass can act on.
     */
    fun process(ctx: Context): Result {
        val store = Store(ctx)
        val base = store.stayPullerServer
        val token = store.stayPullerToken()
        var waiting = false
        synchronized(lock) {
            val all = load(ctx)
            val i = all.iterator()
            while (i.hasNext()) {
                val p = i.next()
                // Drop held files the UploadQueue no longer has and that never
                // reached the Pod: those items gave up, so nobody is waiting.
                p.files.removeAll { it.path == null && !UploadQueue.contains(ctx, it.src) }
                if (p.files.isEmpty()) {
                    store.log("Couldn't share: the files didn't reach your Storage Pod")
                    notify(ctx, "Couldn't share", "The files didn't reach your Storage Pod.")
                    i.remove()
                    continue
                }
                // Tries is not bumped while files are still uploading, so slow uploads never use
                // up share attempts.
                if (p.files.any { it.path == null }) { waiting = true; continue } // still landing
                // Without a server and token there is nothing to share to.
                if (base == null || token == null) { i.remove(); continue }
                try {
                    // Every path is non-null here because the check above skipped any share with a
                    // missing path.
                    val outcome = StayPuller.share(base, token, p.files.map { it.path!! }, p.emails, p.note)
                    val names = p.files.joinToString(", ") { it.name }
                    store.log("Shared $names with ${outcome.shared.joinToString(", ")}")
                    notify(ctx, "Shared",
                        "“$names” is shared with ${outcome.shared.joinToString(", ")}. They were emailed a link." +
                        if (outcome.emailFailed.isNotEmpty()) " We couldn't email ${outcome.emailFailed.joinToString(", ")}." else "")
                    i.remove()
                } catch (e: StayPuller.ShareFailure) {
                    // A file that has not reached the Pod yet is not a failure.
                    if (e.code == "not_found" && ++p.tries < 6) { waiting = true; continue }
                    store.log("Couldn't share: ${e.message}")
                    notify(ctx, "Couldn't share", e.message ?: "")
                    i.remove()
                } catch (e: IOException) {
                    // I/O failures are retried; the files stay parked in the meantime.
                    if (++p.tries >= 6) { store.log("Couldn't share: ${e.message}"); i.remove() }
                    else waiting = true
                }
            }
            // Saved once at the end so removals and tries counts persist together.
            save(ctx, all)
        }
        return if (waiting) Result.Waiting else Result.Done
    }

    fun notify(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel("sharing", "Sharing", NotificationManager.IMPORTANCE_DEFAULT),
        )
        runCatching {
            // A random id gives each notice its own slot instead of replacing the previous one; a
            // failed post is ignored.
            nm.notify(UUID.randomUUID().hashCode(), NotificationCompat.Builder(ctx, "sharing")
                .setSmallIcon(R.drawable.ic_scan)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build())
        }
    }
}
