package app.fenrilin.android

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Removable drives used as storage pods, found through the mounted volumes.
 *
 * Everything here is plain file I/O on a mounted volume root, so the logic also works
 * on ordinary folders; only [volumes] (StorageManager) is Android-specific, and it can
 * be swapped.
 */
object Drives {
    const val FOLDER = "Storage Pod"      // the pod folder on the drive
    const val MARKER = ".staypuller-pod"  // identity marker file
    const val TEMP_PREFIX = ".staypuller-tmp-" // prefix for temporary files

    /** A mounted, removable volume offered as a drive. */
    data class Candidate(val root: File, val name: String, val existingFiles: Int)

    /** Swappable seam: by default this is [systemVolumes]. */
    var volumes: (Context) -> List<File> = { systemVolumes(it) }

    /** Mounted removable volumes, resolved via StorageManager (no hardcoded paths). */
    private fun systemVolumes(ctx: Context): List<File> {
        val sm = ctx.getSystemService(StorageManager::class.java) ?: return emptyList()
        // Below API 30 the path comes from a reflective getPath call; if that fails the volume is
        // silently skipped.
        return sm.storageVolumes.filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { v ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) v.directory
                else runCatching { File(v.javaClass.getMethod("getPath").invoke(v) as String) }.getOrNull()
            }
    }

    fun readMarker(root: File): String? = runCatching {
        // Any read or parse failure, a missing key, or a blank id all yield null, which callers
        // treat as an unmarked drive.
        JSONObject(File(root, MARKER).readText()).getString("drive_id").takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Mounted volume carrying [driveId]'s marker, if that drive is plugged in. */
    fun find(ctx: Context, driveId: String): File? = find(volumes(ctx), driveId)
    /**
     * With two volumes carrying the same id, the first in mount order wins.
     */
    fun find(mounted: List<File>, driveId: String): File? =
        mounted.firstOrNull { readMarker(it) == driveId }

    /** Mounted volumes not already registered as one of our drives. */
    fun candidates(ctx: Context, registered: Set<String>): List<Candidate> =
        candidates(volumes(ctx), registered)

    /**
     * Drops only volumes whose marker names an already registered id; unmarked volumes and ones
     * marked for unknown ids stay offered.
     */
    fun candidates(mounted: List<File>, registered: Set<String>): List<Candidate> =
        mounted.filter { readMarker(it)?.let(registered::contains) != true }
            .map { Candidate(it, it.name.ifBlank { "USB drive" }, existingFiles(it)) }

    /**
     * Write/find stable identity: create the `.staypuller-pod` marker
     * and the `Storage Pod/` folder at [root]. Reuses an existing marker
     * but repairs a missing folder. Returns the drive's stable id.
     */
    fun prepare(root: File): String {
        // The marker is read again below instead of reusing this result, so an unreadable or blank
        // marker gets a new random id and is overwritten.
        val driveId = readMarker(root) ?: UUID.randomUUID().toString()
        if (readMarker(root) == null) {
            val marker = JSONObject().put("v", 1).put("drive_id", driveId)
                .put("created", Instant.now().toString())
            try {
                // A drive is identified only by this file, so losing or rewriting it makes the
                // drive look new to find() and candidates().
                File(root, MARKER).writeText(marker.toString())
            } catch (e: IOException) {
                // Only the IOException's message survives here, and the new exception carries no
                // cause.
                throw IOException(
                    "Couldn't write to the drive: ${e.message}. Is it read-only, or does StayPuller lack \"All files access\"?")
            }
        }
        // Runs on every call, so a folder deleted by hand is recreated; a failed mkdirs is not
        // reported.
        File(root, FOLDER).mkdirs()
        return driveId
    }

    /** Number of pre-existing files under [root]/`Storage Pod/`. */
    fun existingFiles(root: File): Int {
        val pod = File(root, FOLDER).takeIf { it.isDirectory } ?: return 0
        return pod.walkTopDown().count { it.isFile }
    }

    /** Prepare [root] and complete registration. Returns the drive id. */
    fun register(store: Store, root: File, label: String): String {
        // The marker and folder are written before the sign-in check, so a signed-out attempt
        // still leaves them on the drive.
        val driveId = prepare(root)
        val server = store.stayPullerServer ?: throw IOException("Sign in to StayPuller first.")
        StayPuller.registerDrive(server, store.stayPullerToken() ?: throw IOException("Sign in to StayPuller first."),
            driveId, label)
        return driveId
    }

    /** Storage for [driveId] if currently plugged in. */
    @Throws(DriveNotPluggedIn::class)
    fun storage(ctx: Context, driveId: String, label: String): DriveStorage {
        val root = find(ctx, driveId) ?: throw DriveNotPluggedIn(label)
        // Hashes are kept per drive id in app storage, not on the drive.
        return DriveStorage(root, label, File(ctx.filesDir, "drive-$driveId-hashes.json"))
    }
}
