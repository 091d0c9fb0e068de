package app.fenrilin.android

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A USB drive holding a Storage Pod. Files live under `<drive>/Storage Pod`, and
 * each file's content hash is cached in [cacheFile], keyed by its length and
 * modified time, so unchanged files are not re-read.
 *
 * When the drive's folder is missing, [listFiles] returns an empty listing.
 */
class DriveStorage(
    private val root: File,
    private val label: String,
    private val cacheFile: File,
    private val freeBytes: (File) -> Long = { it.usableSpace },
) : Storage {

    override val name: String = "USB drive"
    // Largest single file accepted: one byte under 4 GiB.
    override val maxFileBytes: Long = 4294967295L
    private val base = File(root, Drives.FOLDER) // <drive>/Storage Pod
    // path -> [length, mtime_ms, hash]
    private val cache = HashMap<String, List<String>>()

    // A missing, unreadable or malformed cache file leaves the cache empty, so every file is
    // hashed again on first use.
    init {
        runCatching {
            val obj = JSONObject(cacheFile.readText())
            for (k in obj.keys()) {
                val a = obj.getJSONArray(k)
                cache[k] = List(a.length()) { i -> a.getString(i) }
            }
        }
    }

    private fun saveCache() {
        runCatching {
            val obj = JSONObject()
            for ((k, v) in cache) obj.put(k, JSONArray(v))
            cacheFile.parentFile?.mkdirs()
            // The cache is written to a side file and renamed, so a crash mid-write leaves the
            // previous cache intact.
            val tmp = File(cacheFile.path + ".tmp")
            tmp.writeText(obj.toString())
            tmp.renameTo(cacheFile)
        }
    }

    /** `<drive>/Storage Pod/<path>`, with a guard against escaping the folder. */
    private fun target(path: String): File {
        // The path is canonicalised first, so ".." segments and symlinks are resolved before the
        // prefix check.
        val f = File(base, path).canonicalFile
        // The separator is appended so that a sibling folder such as "Storage Pod2" does not pass
        // as inside the base.
        if (!f.path.startsWith(base.canonicalPath + File.separator)) {
            throw IOException("Refusing a path outside the drive's Storage Pod folder: $path")
        }
        return f
    }

    /** Content hash of [f], reused from the cache while its length and modified time match. */
    private fun hash(path: String, f: File): String {
        val hit = cache[path]
        // Length and modified time are compared as strings, matching how they are stored in the
        // cache.
        if (hit != null && hit[0] == f.length().toString() && hit[1] == f.lastModified().toString()) {
            return hit[2]
        }
        val h = f.inputStream().use { DropboxProtocol.contentHash(it) }
        cache[path] = listOf(f.length().toString(), f.lastModified().toString(), h)
        return h
    }

    override fun fileInfo(path: String): RemoteFile? {
        val f = target(path)
        if (!f.isFile) return null
        val info = RemoteFile(hash(path, f), f.lastModified().toString())
        saveCache()
        return info
    }

    override fun localContentId(file: File): String =
        file.inputStream().use { DropboxProtocol.contentHash(it) }

    override fun putFile(path: String, message: String, file: File, replacingRevision: String?) {
        val f = target(path)
        // The revision is the drive file's modified time, so any change since it was read is
        // reported as a 409 conflict.
        if (replacingRevision != null && f.isFile && f.lastModified().toString() != replacingRevision) {
            throw HttpError(409, "$path changed on the drive; will try again")
        }
        // Keep 1 MiB of headroom so the drive never fills to zero.
        if (freeBytes(root) < file.length() + 1048576L) {
            throw IOException("Your USB drive is full, so StayPuller can't add more files to your Storage Pod.")
        }
        f.parentFile?.mkdirs()
        // Stage the copy, then rename it into place, so a half-written file never
        // sits at the path.
        val staged = File(f.parentFile, "${Drives.TEMP_PREFIX}${System.nanoTime()}")
        try {
            try {
                FileInputStream(file).use { input ->
                    FileOutputStream(staged).use { output ->
                        input.copyTo(output)
                        output.fd.sync()
                    }
                }
                // If the rename fails, the existing file is deleted and the rename is tried once
                // more.
                if (!staged.renameTo(f)) {
                    f.delete()
                    if (!staged.renameTo(f)) throw IOException("Couldn't save $path to the drive.")
                }
            } catch (e: IOException) {
                throw IOException("Couldn't copy it to the drive: ${e.message}")
            }
        } finally {
            // Runs on success too, but by then the rename has already moved the staged file away.
            if (staged.exists()) staged.delete()
        }
        cache[path] = listOf(
            f.length().toString(), f.lastModified().toString(), localContentId(f))
        saveCache()
    }

    override fun downloadFile(path: String, dest: File) {
        val f = target(path)
        if (!f.isFile) throw IOException("$path is no longer on the drive.")
        FileInputStream(f).use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        }
    }

    override fun listFiles(): Map<String, String> {
        // The folder is not created here, so a drive without it lists as empty.
        if (!base.isDirectory) return emptyMap()
        val out = LinkedHashMap<String, String>()
        base.walkTopDown()
            .onEnter { !it.name.startsWith(".") || it == base }
            .filter { it.isFile && !it.name.startsWith(".") }
            .forEach { f ->
                val rel = f.relativeTo(base).invariantSeparatorsPath
                out[rel] = hash(rel, f)
            }
        cache.keys.retainAll(out.keys) // drop stale-cache entries for gone files
        saveCache()
        return out
    }

    override fun deleteFile(path: String, message: String, revision: String) {
        val f = target(path)
        // A file that is already gone counts as deleted.
        if (!f.delete() && f.exists()) throw IOException("Couldn't remove $path from the drive.")
        cache.remove(path)
        saveCache()
        // Clean up empty folders up to, but never removing, the base.
        var d = f.parentFile
        while (d != null && d != base && d.isDirectory && (d.list() ?: emptyArray()).isEmpty()) {
            d.delete()
            d = d.parentFile
        }
    }
}
