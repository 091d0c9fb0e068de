package app.fenrilin.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Remote sync of the reminders board as a JSON file.
 * Completion of local rows is keyed by a hash of "<scanId>|<date>|<description>".
 */
object RemindersSync {
    const val PATH = ".fenrilin/reminders.json"
    private const val LOOKBACK_DAYS = 14L
    private const val WEB = "web-" // scanId prefix marking rows created in the web UI

    /**
     * The key is what the done map stores, so changing its format makes every earlier remote
     * completion stop matching.
     */
    fun key(r: Reminder) = when {
        // web-created reminders key by the web's own id
        r.scanId.startsWith(WEB) -> "c:${r.scanId.removePrefix(WEB)}"
        else -> "d:" + sha1("${r.scanId}|${r.date}|${r.description.lowercase()}").take(16)
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    class Merged(val json: String, val reminders: List<Reminder>, val changedRemote: Boolean)

    /** Merge remote file json with local reminders. Pure & testable. */
    fun merge(remote: String?, local: List<Reminder>, now: Long = System.currentTimeMillis(),
              today: LocalDate = LocalDate.now()): Merged {
        /**
         * A missing or unparseable remote file is treated as empty, so the merge still succeeds
         * and rewrites the file.
         */
        val root = runCatching { JSONObject(remote ?: "{}") }.getOrElse { JSONObject() }
        val done = root.optJSONObject("done") ?: JSONObject()
        val custom = root.optJSONArray("custom") ?: JSONArray()
        // serialize now so changedRemote can compare before and after
        val before = root.toString()

        // 1. local completions -> union into remote done map
        for (r in local) if (r.done && !done.has(key(r))) done.put(key(r), now)

        // 2. custom reminders -> local rows; a local web row whose id is gone
        //    from the remote custom list is dropped.
        val customObjs = (0 until custom.length()).mapNotNull { runCatching { custom.getJSONObject(it) }.getOrNull() }
        val customIds = customObjs.map { it.optString("id") }.toSet()
        /**
         * A web row survives only while its id is still in the remote custom list; phone rows are
         * never dropped here.
         */
        val localKept = local.filter { !it.scanId.startsWith(WEB) || (it.scanId.removePrefix(WEB)) in customIds }
        val localIds = localKept.map { it.id }.toSet()
        val fromWeb = customObjs.mapNotNull { o ->
            val id = "$WEB${o.optString("id")}"
            val webId = o.optString("id")
            // A custom entry with a blank id, or one already present locally, adds no row; a bad
            // date or time skips just that entry.
            if (id in localIds || webId.isEmpty()) null else runCatching {
                Reminder(
                    id = id, scanId = id, scanTitle = "",
                    date = LocalDate.parse(o.getString("date")),
                    time = o.optString("time").ifEmpty { null }?.let { LocalTime.parse(it) },
                    kind = "reminder", description = o.getString("text"),
                )
            }.getOrNull()
        }

        // 3. apply remote completions to all rows
        val merged = (localKept + fromWeb).map { r -> if (!r.done && done.has(key(r))) r.copy(done = true) else r }

        // 4. shape what the web board may see: open local rows within the lookback
        val phone = JSONArray()
        /**
         * Only open phone rows dated no more than 14 days back are published; future rows are
         * always included.
         */
        merged.filter { !it.done && !it.scanId.startsWith(WEB) && (it.date.toEpochDay() - today.toEpochDay() >= -LOOKBACK_DAYS) }
            .forEach { phone.put(JSONObject().put("key", key(it)).put("date", it.date.toString())
                .put("time", it.time?.toString() ?: "").put("kind", it.kind)
                .put("text", it.description).put("title", it.scanTitle).put("path", it.scanPath ?: "")) }

        root.put("done", done).put("custom", custom).put("phone", phone)
        /**
         * The compact form is compared against the compact snapshot taken before edits, while the
         * indented form is what gets uploaded.
         */
        return Merged(root.toString(2), merged, root.toString() != before)
    }

    /** Full cycle: read remote -> merge -> persist local -> write remote if changed or absent. */
    fun run(ctx: Context) {
        val store = Store(ctx)
        // Without configured storage the sync quietly does nothing.
        val storage = runCatching { store.storage() }.getOrNull() ?: return
        runCatching {
            // A null result means the file does not exist yet, which forces an upload after the
            // merge.
            val meta = storage.fileInfo(PATH)
            val remote = meta?.let {
                val tmp = File.createTempFile("reminders", ".json", ctx.cacheDir)
                try { storage.downloadFile(PATH, tmp); tmp.readText() }
                finally { tmp.delete() }
            }
            val merged = merge(remote, Reminders.all(ctx))
            // Local rows are replaced before the upload, so a failed upload still leaves the
            // merged state stored locally.
            Reminders.mutate(ctx) { merged.reminders }
            // also create the file when it doesn't exist yet
            if (merged.changedRemote || meta == null) {
                val tmp = File.createTempFile("reminders-out", ".json", ctx.cacheDir)
                try {
                    tmp.writeText(merged.json)
                    // known revision when the file existed, null otherwise
                    storage.putFile(PATH, "Reminders", tmp, meta?.revision)
                } finally { tmp.delete() }
            }
        }
        // failures are ignored
    }

    /** Debounced one-shot sync. */
    fun syncSoon(ctx: Context) {
        val work = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(30, TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE restarts the 30-second delay on each call, so bursts of edits collapse into one
        // sync.
        WorkManager.getInstance(ctx).enqueueUniqueWork("reminders-sync", ExistingWorkPolicy.REPLACE, work)
    }
}
