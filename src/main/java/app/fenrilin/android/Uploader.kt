package app.fenrilin.android

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * Sending one UploadQueue job to the vault's [Storage]:
 *   - Files that aren't there yet are uploaded.
 *   - Files that are already there with the same content are only logged — nothing to send.
 *   - Files that are already there with different content get numbered copies instead:
 *     "name (2).pdf", unless the item asks to overwrite or replace.
 */
object Uploader {

    sealed class Outcome {
        object Done : Outcome()                                           // uploaded, or already safe in the vault
        class Retry(val reason: String) : Outcome()                       // keep it in the queue and try again later
        class Skip(val reason: String) : Outcome()                        // can never work here — drop it and tell the log
    }

    fun upload(ctx: Context, storage: Storage, item: UploadItem): Outcome {
        val store = Store(ctx)
        if (item.notes) return updateNotes(ctx, storage, item)
        val file = File(item.src)
        if (!file.isFile) return Outcome.Skip("${file.name} no longer exists")
        // The backend's own ceiling, e.g. 95 MB on GitHub.
        if (file.length() > storage.maxFileBytes) return Outcome.Skip("${file.name} is over ${storage.maxFileBytes / (1024 * 1024)} MB (${storage.name}'s limit)")
        return try {
            // "Upload updated PDF" on a file already in the vault replaces it with its extracted text.
            if (item.replace) return replaceScanFile(ctx, storage, item, file)
            // "Replace matching files" sends it to its plain name no matter what is there,
            // stamped with the sha currently in the vault.
            if (item.overwrite) {
                // Null when the path is free, so the PUT below creates the file; otherwise the
                // current revision must be sent for the backend to accept the overwrite.
                val current = storage.fileInfo(item.dest)
                // Comparing content ids avoids sending a file that already holds the same bytes.
                if (current?.contentId != storage.localContentId(file)) {
                    storage.putFile(item.dest, "Android (${Build.MODEL}): update ${item.dest}", file, current?.revision)
                }
                finish(file, item)
                item.shareId?.let { ShareQueue.uploaded(ctx, it, item.src, item.dest) }
                return Outcome.Done
            }
            // Walk the name: "file (2).pdf" if taken. Identical content anywhere in the run
            // means this file is already safe (and hashing only happens on a collision).
            var dest = item.dest
            var n = 1
            var localSha: String? = null
            // The loop ends only when a free name is found or matching content turns up; localSha
            // is computed once, on the first collision, so a file with no clash is never hashed.
            while (true) {
                val current = storage.fileInfo(dest)?.contentId ?: break
                if (localSha == null) localSha = storage.localContentId(file)
                if (current == localSha) {
                    finish(file, item)
                    item.shareId?.let { ShareQueue.uploaded(ctx, it, item.src, dest) }
                    // It's in the vault under this name — remember that for the scan.
                    item.scanId?.let {
                        store.updateScan(it) { s -> s.copy(path = dest) }
                        Reminders.setScanPath(ctx, it, dest)
                        SearchIndex.setPath(ctx, it, dest)
                    }
                    store.log("Already in Storage Pod: $dest")
                    return Outcome.Done
                }
                // n starts at 1 and is bumped before use, so the first numbered name is "(2)",
                // then "(3)", and so on.
                n++
                dest = numbered(item.dest, n)
            }
            storage.putFile(dest, "Android (${Build.MODEL}): add $dest", file, null)
            finish(file, item)
            item.shareId?.let { ShareQueue.uploaded(ctx, it, item.src, dest) }
            item.scanId?.let {
                // The scan, its reminders and its search entry follow it to its path.
                store.updateScan(it) { s -> s.copy(path = dest) }
                Reminders.setScanPath(ctx, it, dest)
                SearchIndex.setPath(ctx, it, dest)
            }
            store.log("Uploaded $dest")
            Outcome.Done
        } catch (e: HttpError) {
            when (e.code) {
                // These codes mean the request itself is unacceptable, so repeating it would fail
                // the same way; any other HTTP error may pass later.
                400, 413, 415 -> Outcome.Skip("Couldn't upload ${file.name}: ${e.message}")
                else -> Outcome.Retry(e.message ?: "${storage.name} error ${e.code}")
            }
        } catch (e: IOException) {
            Outcome.Retry("Network problem: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Rewrite a scan's PDF in the vault with its current notes added — a pull/push of
     * a single file, guarded by sha. Either way the temporary copies are deleted.
     */
    private fun updateNotes(ctx: Context, storage: Storage, item: UploadItem): Outcome {
        val store = Store(ctx)
        // A note without a scan can never find its file, so it is dropped rather than retried.
        val scanId = item.scanId ?: return Outcome.Skip("A note had no scan to go with")
        // The scan's file in the vault may have moved since the note was made.
        val dest = store.scan(scanId)?.path
            ?: Reminders.all(ctx).firstOrNull { it.scanId == scanId }?.scanPath
            ?: item.dest
        val src = File(ctx.cacheDir, "notes-$scanId.pdf")
        val out = File(ctx.cacheDir, "notes-$scanId-out.pdf")
        try {
            // Reading the revision before the download ties the later PUT to this version; if the
            // file changes in between, the backend answers 409 and the whole pull/push is retried.
            val current = storage.fileInfo(dest)?.revision ?: return Outcome.Skip(
                "Couldn't add a note: $dest is no longer in Storage Pod"
            )
            storage.downloadFile(dest, src)
            PdfNotes.rewrite(ctx, src, store.notes(scanId), out)
            storage.putFile(dest, "Android (${Build.MODEL}): update notes in $dest", out, current)
            store.log("Added a note to $dest")
            return Outcome.Done
        } catch (e: HttpError) {
            return if (e.code == 409) Outcome.Retry("The file changed while adding a note; will try again")
            else Outcome.Retry(e.message ?: "${storage.name} error ${e.code}")
        } catch (e: IOException) {
            return Outcome.Retry("Network problem: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            return Outcome.Skip("Couldn't add a note to $dest: ${e.message}")
        } finally {
            src.delete(); out.delete()
        }
    }

    /**
     * A scan's file in the vault getting its extracted text. With rename set and a new
     * name in item.dest, the file is uploaded under that name (numbered if taken by other
     * content) and the old copy is removed; otherwise it overwrites the scan's own path.
     */
    private fun replaceScanFile(ctx: Context, storage: Storage, item: UploadItem, file: File): Outcome {
        val store = Store(ctx)
        val oldPath = item.scanId?.let { store.scan(it)?.path }
        val srcSha = storage.localContentId(file)
        // Rename to a different path: a name in use by other content takes a "(2)" copy;
        // an identical copy already there is kept as it is.
        if (item.rename && oldPath != item.dest) {
            var dest = item.dest
            var n = 1
            while (true) {
                val taken = storage.fileInfo(dest)?.contentId ?: break
                // Stopping here leaves dest on the identical copy, so the check below sends
                // nothing.
                if (taken == srcSha) break            // an identical copy of us is already there
                n++; dest = numbered(item.dest, n)
            }
            if (storage.fileInfo(dest)?.contentId != srcSha)
                storage.putFile(dest, "Android (${Build.MODEL}): add $dest (renamed from ${oldPath ?: "scan"}, with extracted text)", file, null)
            // The file has moved: drop the old copy and follow it everywhere.
            if (oldPath != null && oldPath != dest) {
                // The old copy may already be gone; deleting needs its current revision.
                storage.fileInfo(oldPath)?.let {
                    storage.deleteFile(oldPath, "Android (${Build.MODEL}): remove $oldPath (renamed to $dest)", it.revision)
                }
            }
            item.scanId?.let {
                store.updateScan(it) { s -> s.copy(name = dest.substringAfterLast('/'), path = dest) }
                Reminders.setScanPath(ctx, it, dest)
                SearchIndex.setPath(ctx, it, dest)
            }
            finish(file, item)
            store.log("Renamed ${(oldPath ?: "scan").substringAfterLast('/')} to ${dest.substringAfterLast('/')} and added the extracted text")
            return Outcome.Done
        }
        // PUT over the file's own path, stamped with the revision we read; nothing is sent
        // if the content is already the same.
        val target = oldPath ?: item.dest
        val current = storage.fileInfo(target)
        if (current?.contentId != srcSha) {
            storage.putFile(target, "Android (${Build.MODEL}): add extracted text to $target", file, current?.revision)
            store.log("Added the extracted text to $target")
        }
        finish(file, item)
        return Outcome.Done
    }

    /** Deletes the local file once it is in the vault, when the item asks for it. */
    private fun finish(file: File, item: UploadItem) {
        if (item.deleteAfter) file.delete()
    }

    /** "trip (2).jpg" — the number goes before the last extension (doc.tar.gz → doc.tar (2).gz). */
    fun numbered(path: String, n: Int): String {
        val slash = path.lastIndexOf('/')
        val dot = path.lastIndexOf('.')
        // dot > slash + 1 skips names with no extension and dot-files like ".env" (dot right after
        // the slash), which get " (n)" appended instead: ".env" → ".env (2)", "a/b.pdf" → "a/b
        // (2).pdf".
        return if (dot > slash + 1) "${path.substring(0, dot)} ($n)${path.substring(dot)}"
        else "$path ($n)"
    }
}
