/*
 * Keeps a FIFO list of pending uploads behind one lock, loading it lazily from a JSON file in app
 * storage on first use and rewriting the whole file after every change. add appends items and then
 * starts the upload work, and workers read the head with peek and drop it with remove once it is
 * handled. Every save also pushes the new length into Store's queue count.
 */
package app.fenrilin.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Upload jobs, in memory for speed and persisted to a small JSON file so they
 * survive the app being killed. Items are handed out in FIFO order.
 */
object UploadQueue {
    /**
     * Null until the first read; after that it is the single in-memory copy that every method
     * reads and changes under lock.
     */
    private var cache: MutableList<UploadItem>? = null
    private val lock = Any()

    private fun file(ctx: Context) = File(ctx.filesDir, "upload-queue.json")

    private fun items(ctx: Context): MutableList<UploadItem> {
        cache?.let { return it }
        val list = mutableListOf<UploadItem>()
        // A missing or unparsable file leaves the list empty, so a first run starts with no items.
        // Empty "scan" and "share" strings become null, matching how save writes nulls.
        runCatching {
            val arr = JSONArray(file(ctx).readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(UploadItem(o.getString("src"), o.getString("dest"), o.optBoolean("del"),
                    o.optString("scan").ifEmpty { null }, o.optBoolean("replace"),
                    o.optBoolean("rename"), o.optBoolean("notes"), o.optBoolean("overwrite"),
                    o.optString("share").ifEmpty { null }))
            }
        }
        cache = list
        return list
    }

    private fun save(ctx: Context, list: List<UploadItem>) {
        val arr = JSONArray()
        for (item in list) {
            arr.put(JSONObject().put("src", item.src).put("dest", item.dest).put("del", item.deleteAfter)
                .put("scan", item.scanId ?: "").put("replace", item.replace).put("rename", item.rename)
                .put("notes", item.notes).put("overwrite", item.overwrite).put("share", item.shareId ?: ""))
        }
        // Crash-safe swap: write to a temp file, fsync, then rename it over the
        // queue. A kill mid-write leaves the previous queue intact rather than a
        // truncated file.
        val tmp = File(ctx.filesDir, "upload-queue.json.tmp")
        tmp.outputStream().use {
            it.write(arr.toString().toByteArray())
            it.fd.sync()
        }
        tmp.renameTo(file(ctx))
        Store(ctx).setQueueCount(list.size)
    }

    fun add(ctx: Context, new: List<UploadItem>) {
        if (new.isEmpty()) return
        synchronized(lock) {
            val list = items(ctx)
            list.addAll(new)
            save(ctx, list)
        }
        // Runs outside the lock, and only when something was actually added.
        Work.startUploads(ctx)
    }

    /** Next item to upload, in queue order, or null when empty. */
    fun peek(ctx: Context): UploadItem? = synchronized(lock) { items(ctx).firstOrNull() }

    fun size(ctx: Context): Int = synchronized(lock) { items(ctx).size }

    /** Whether a given source is already queued. */
    fun contains(ctx: Context, src: String): Boolean = synchronized(lock) { items(ctx).any { it.src == src } }

    fun remove(ctx: Context, item: UploadItem) {
        synchronized(lock) {
            val list = items(ctx)
            // Uses data-class equality, so only the first item equal in every field is dropped,
            // and nothing is saved when none matches.
            if (list.remove(item)) save(ctx, list)
        }
    }
}
