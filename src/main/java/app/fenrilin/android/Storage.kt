package app.fenrilin.android

import java.io.File
import java.io.IOException
import org.json.JSONException

/**
 * Where the vault lives — a small common surface over the storage backends.
 * Paths are vault-relative.
 */
interface Storage {
    /** Short human label for the backend. */
    val name: String
    /** Every file's vault-relative path → its content id. */
    @Throws(IOException::class, JSONException::class)
    fun listFiles(): Map<String, String>
    @Throws(IOException::class)
    fun fileInfo(path: String): RemoteFile?
    @Throws(IOException::class)
    fun downloadFile(path: String, dest: File)
    /** [replacingRevision] is the revision being replaced, if any. */
    @Throws(IOException::class)
    fun putFile(path: String, message: String, file: File, replacingRevision: String?)
    @Throws(IOException::class)
    fun deleteFile(path: String, message: String, revision: String)
    /** Largest single file the backend accepts. */
    val maxFileBytes: Long
    /** The content id this backend would give a local file, so it can be
     *  compared against the listing. Throws if the file can't be read. */
    @Throws(IOException::class)
    fun localContentId(file: File): String
}
