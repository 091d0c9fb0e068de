package app.fenrilin.android

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.security.MessageDigest

object FolderWatch {
    private val lock = Any()

    enum class CheckResult {
        /** Everything was handled (or there's nothing to do). */
        DONE,
        /** Some new files are not old enough yet; worth checking again soon. */
        WAITING_ON_NEW_FILES,
        /** Skipped because the last pass happened less than MIN_CHECK_INTERVAL_MS ago. */
        THROTTLED,
    }

    /** Whether the app has "All files access" — needed to read arbitrary folders on Android 11+. */
    fun hasStorageAccess(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    /**
     * Scan every watched folder and enqueue any files we haven't seen yet. A file is only
     * enqueued once its modification time is older than 15 seconds, so a file that's still being
     * written is skipped and picked up on a later pass.
     *
     * When [force] is false (the default), a pass is skipped if one ran less than
     * [MIN_CHECK_INTERVAL_MS] ago, so repeated callers don't keep rescanning large folder trees.
     */
    fun checkAll(ctx: Context, force: Boolean = false): CheckResult {
        synchronized(lock) {
            val store = Store(ctx)
            if (!store.connected()) return CheckResult.DONE // no pod connected
            val folders = store.folders()
            if (folders.isEmpty()) return CheckResult.DONE

            val elapsed = System.currentTimeMillis() - store.prefs.getLong("lastFolderCheck", 0L)
            // A negative elapsed time (clock moved back, or a saved time in the future) falls
            // outside 0..<MIN_CHECK_INTERVAL_MS, so the pass runs instead of being throttled until
            // the clock catches up.
            if (!force && elapsed in 0..<MIN_CHECK_INTERVAL_MS) return CheckResult.THROTTLED
            // The timestamp is stored before scanning, so a pass that fails storage access or
            // finds nothing still counts toward the throttle.
            store.prefs.edit().putLong("lastFolderCheck", System.currentTimeMillis()).apply()

            if (!hasStorageAccess()) {
                store.setLastError("Storage Pod needs \"All files access\" to watch folders. Open the app to allow it.")
                return CheckResult.DONE
            }

            var sawTooYoung = false
            for (folder in folders) {
                val root = File(folder.path)
                if (!root.isDirectory) continue
                val seen = loadSeen(ctx, folder)
                val pending = mutableListOf<UploadItem>()
                val cutoff = System.currentTimeMillis() - 15_000
                root.walkTopDown()
                    // prune dot-folders (.thumbnails, .trash, .git, …) so they're never descended into
                    .onEnter { dir -> dir == root || !dir.name.startsWith(".") }
                    .filter { it.isFile && isEligible(it) }
                    .forEach { file ->
                        val rel = file.relativeTo(root).path
                        // A relative path stays seen even if the file is later replaced or edited,
                        // so changed content under the same name is never enqueued again.
                        if (rel in seen) return@forEach
                        // Files modified within the last 15 seconds are left out of the seen set,
                        // so the next pass can still pick them up.
                        if (file.lastModified() < cutoff) {
                            seen.add(rel)
                            pending += UploadItem(file.path, joinPath(folder.dest, rel), false)
                        } else {
                            sawTooYoung = true
                        }
                    }
                // The seen set is saved only after the items are queued; if the process dies in
                // between, the files may be queued again on the next pass rather than lost.
                if (pending.isNotEmpty()) {
                    UploadQueue.add(ctx, pending)
                    saveSeen(ctx, folder, seen)
                    store.log("Found ${pending.size} new file(s) in ${folder.name}")
                }
            }
            return if (sawTooYoung) CheckResult.WAITING_ON_NEW_FILES else CheckResult.DONE
        }
    }

    /** Clear the remembered "already seen" set for a folder. */
    fun forget(ctx: Context, folder: WatchedFolder) {
        seenFile(ctx, folder).delete()
    }

    private fun isEligible(f: File): Boolean {
        val n = f.name
        return !n.startsWith(".") && !n.endsWith(".tmp") && !n.endsWith(".part") &&
            !n.endsWith(".crdownload") && !n.startsWith(".pending-") && !n.startsWith(".trashed-")
    }

    private fun joinPath(dest: String, rel: String): String =
        if (dest.isBlank()) rel else "${dest.trimEnd('/')}/$rel"

    private fun seenFile(ctx: Context, folder: WatchedFolder): File {
        // Hashing the folder path gives a fixed-length, filesystem-safe name; two folders with the
        // same path share one seen file.
        val key = MessageDigest.getInstance("SHA-1").digest(folder.path.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val dir = File(ctx.filesDir, "seen").apply { mkdirs() }
        return File(dir, "$key.txt")
    }

    private fun loadSeen(ctx: Context, folder: WatchedFolder): MutableSet<String> {
        val f = seenFile(ctx, folder)
        // Each line is one relative path, so a path containing a newline would be split and never
        // match.
        return if (f.exists()) f.readLines().toMutableSet() else mutableSetOf()
    }

    private fun saveSeen(ctx: Context, folder: WatchedFolder, seen: Set<String>) {
        val f = seenFile(ctx, folder)
        val tmp = File(f.path + ".tmp")
        // Writing to a temporary file and renaming it keeps a partly written list from replacing
        // the previous one.
        tmp.writeText(seen.joinToString("\n"))
        tmp.renameTo(f)
    }

    /** Minimum time between folder-scan passes. See [checkAll]. */
    const val MIN_CHECK_INTERVAL_MS = 5 * 60_000L
}
