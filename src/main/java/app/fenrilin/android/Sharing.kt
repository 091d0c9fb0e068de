package app.fenrilin.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Turning incoming shares into queued uploads: incoming files are snapshotted
 * into app-private storage first, then handed to the upload and share queues.
 */
object Sharing {
    const val FOLDER = "Shared"
    const val SAVE_FOLDER = "Saved"

    /** Default folder for a received conversate (Even Realities) transcript. */
    const val CONVERSATE_FOLDER = "Meetings/Even Realities"

    data class Incoming(val uri: Uri, val name: String)

    /** Resolve incoming share URIs to names, falling back to the URI's last path
     *  segment when the display name can't be queried, and skipping any with no
     *  derivable name. */
    fun incoming(ctx: Context, uris: List<Uri>): List<Incoming> =
        uris.mapNotNull { uri ->
            val name = runCatching {
                ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')
            name ?.replace(Regex("[/\\\\:*?\"<>|]"), "_")?.trimStart('.', ' ')
                ?.ifEmpty { "file" } ?.let { Incoming(uri, it) }
        }

    /** Split a free-text recipient field into distinct, lowercased addresses. */
    fun splitEmails(text: String): List<String> =
        text.split(',', ';', ' ', '\n', '\t').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()

    fun looksLikeEmail(e: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)

    /**
     * Snapshot the picked files into app-private storage, record a pending
     * share, and enqueue the uploads — returning without waiting for them.
     */
    fun shareIncoming(
        ctx: Context,
        files: List<Incoming>,
        emails: List<String>,
        note: String,
    ) {
        val id = UUID.randomUUID().toString()
        val snapshot = File(ctx.filesDir, "share-incoming/$id").apply { mkdirs() }
        val uploads = ArrayList<UploadItem>()
        val entries = ArrayList<ShareQueue.Entry>()
        for (f in files) {
            val copy = snapshotFile(snapshot, f.name)
            ctx.contentResolver.openInputStream(f.uri)?.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            } ?: throw IOException("Couldn't read ${f.name}.")
            uploads += UploadItem(
                src = copy.path,
                dest = "$FOLDER/${f.name}",
                deleteAfter = true,
                shareId = id,
            )
            entries += ShareQueue.Entry(copy.path, f.name, null)
        }
        ShareQueue.add(ctx, ShareQueue.Pending(id, emails, note, entries))
        UploadQueue.add(ctx, uploads)
    }

    /**
     * Whether an incoming share looks like a conversate export rather than an
     * ordinary file: judged by the subject, the file names,
     * or the head of the shared .txt files.
     */
    fun looksLikeConversate(
        ctx: Context,
        files: List<Incoming>,
        fromPackage: String?,
        subject: String,
    ): Boolean {
        if (files.isEmpty()) return false
        if (subject.contains("conversate", ignoreCase = true)) return true
        // Otherwise every name must mention conversate, or every file must be a
        // .txt whose first 4 KiB can be read and matches.
        return files.all { it.name.contains("conversate", ignoreCase = true) } ||
            files.all { f ->
                f.name.endsWith(".txt", ignoreCase = true) && runCatching {
                    ctx.contentResolver.openInputStream(f.uri)?.use { input ->
                        val head = ByteArray(4096)
                        var read = 0
                        while (read < head.size) {
                            val n = input.read(head, read, head.size - read)
                            if (n < 0) break
                            read += n
                        }
                        val text = String(head, 0, read, Charsets.UTF_8)
                        text.contains("conversate", ignoreCase = true)
                    }
                }.getOrNull() == true
            }
    }

    /**
     * Clean a user-typed folder into a relative folder path: split it into
     * segments, trim and sanitize each, drop blanks, "." and "..", and re-join
     * with '/'. Returns null when nothing is left.
     */
    fun cleanFolder(text: String): String? =
        text.split('/')
            .map { it.trim().replace(Regex("[\\\\:*?\"<>|]"), "_") }
            .filter { it.isNotEmpty() && it != "." && it != ".." }
            .joinToString("/")
            .takeIf { it.isNotEmpty() }

    /**
     * Save counterpart of [shareIncoming]: snapshot the picked files into
     * app-private storage and enqueue a plain, chunked upload under
     * "$folder/<name>", with no recipients and no pending share.
     */
    fun saveIncoming(ctx: Context, files: List<Incoming>, folder: String) {
        val snapshot = File(ctx.filesDir, "save-incoming/${UUID.randomUUID()}").apply { mkdirs() }
        val uploads = files.map { f ->
            val copy = snapshotFile(snapshot, f.name)
            ctx.contentResolver.openInputStream(f.uri)?.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            } ?: throw IOException("Couldn't read ${f.name}.")
            UploadItem(
                src = copy.path,
                dest = "$folder/${f.name}",
                deleteAfter = true,
            )
        }
        UploadQueue.add(ctx, uploads)
    }

    /** The snapshot copy for [name], which must sit directly inside [dir]. */
    private fun snapshotFile(dir: File, name: String): File {
        val file = File(dir, name)
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw IOException("Invalid file name: $name.")
        }
        return file
    }

    /**
     * Share existing files, by path, through StayPuller. Blocking — run it off
     * the main thread. Needs a StayPuller server and session
     * ([Store.stayPullerToken]); without them this fails.
     */
    fun shareExisting(
        ctx: Context,
        paths: List<String>,
        emails: List<String>,
        note: String,
    ): StayPuller.ShareOutcome {
        val st = Store(ctx)
        val server = st.stayPullerServer ?: throw IOException("Sign in to your StayPuller account to share files.")
        val token = st.stayPullerToken() ?: throw IOException("Sign in to your StayPuller account to share files.")
        return StayPuller.share(server, token, paths, emails, note)
    }
}
