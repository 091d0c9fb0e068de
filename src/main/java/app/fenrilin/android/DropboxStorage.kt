/*
 * Implements Storage on Dropbox's HTTP API through one shared OkHttp client. Metadata, listing and
 * delete calls go through api, which posts a JSON body via call, while upload and download go to
 * the content host and carry their arguments in the Dropbox-API-Arg header. Unsuccessful replies
 * become HttpError through fail, except that a 409 not_found becomes null or a no-op where a
 * missing file is expected. listFiles keeps calling list_folder/continue with the returned cursor
 * until has_more is false.
 */
package app.fenrilin.android

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Dropbox over its `/2` HTTP API with a bearer token. */
class DropboxStorage(
    private val token: String,
    private val apiBase: String,
    private val contentBase: String,
    override val maxFileBytes: Long,
) : Storage {
    override val name = "Dropbox"

    /**
     * Holds the status code, the error_summary (empty when absent, because of optString) and the
     * parsed body.
     */
    private class Reply(val code: Int, val summary: String, val json: JSONObject)

    /** Sends one authorized request and returns the status, the `error_summary` and the
     *  parsed body (an empty object when the body isn't JSON) for the caller to branch on. */
    private fun call(url: String, build: Request.Builder.() -> Request.Builder): Reply {
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .let(build)
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Error pages and empty bodies are not JSON, so parsing falls back to an empty object
            // instead of throwing, and the caller still gets the status code.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            return Reply(response.code, json.optString("error_summary"), json)
        }
    }

    private fun api(path: String, body: JSONObject): Reply =
        call("$apiBase$path") { post(body.toString().toRequestBody(JSON)) }

    private fun fail(r: Reply): Nothing {
        // Path-name errors are reported as 400 whatever the real status, so a 409 whose summary
        // contains malformed_path becomes HttpError(400, …). The message is still built from the
        // original code.
        val status = if (r.summary.contains("disallowed_name") || r.summary.contains("malformed_path")) 400 else r.code
        throw HttpError(status, DropboxProtocol.explain(r.code, r.summary))
    }

    override fun fileInfo(path: String): RemoteFile? {
        val r = api("/2/files/get_metadata", JSONObject().put("path", DropboxProtocol.dropboxPath(path)))
        // Dropbox reports a missing path as 409 with not_found, which is read here as "no such
        // file".
        if (r.code == 409 && r.summary.contains("not_found")) return null
        if (r.code != 200) fail(r)
        // A folder or deleted entry has no content_hash or rev, so anything that isn't a file is
        // treated as absent.
        if (r.json.optString(".tag") != "file") return null
        return RemoteFile(contentId = r.json.getString("content_hash"), revision = r.json.getString("rev"))
    }

    override fun localContentId(file: File): String = file.inputStream().use { DropboxProtocol.contentHash(it) }

    override fun putFile(path: String, message: String, file: File, replacingRevision: String?) {
        // Given a revision, the upload only succeeds if the server still has that rev; otherwise
        // it adds a new file. With autorename false, a conflict fails instead of producing a
        // renamed copy.
        val mode = if (replacingRevision != null) JSONObject().put(".tag", "update").put("update", replacingRevision)
        else JSONObject().put(".tag", "add")
        val arg = JSONObject()
            .put("path", DropboxProtocol.dropboxPath(path))
            .put("mode", mode)
            .put("autorename", false)
            .put("mute", true)
        val r = call("$contentBase/2/files/upload") {
            // OkHttp rejects non-ASCII header values, so the argument JSON goes through asciiJson
            // before being sent as a header.
            header("Dropbox-API-Arg", DropboxProtocol.asciiJson(arg.toString()))
                .post(file.asRequestBody("application/octet-stream".toMediaType()))
        }
        if (r.code != 200) fail(r)
    }

    override fun downloadFile(path: String, dest: File) {
        val arg = JSONObject().put("path", DropboxProtocol.dropboxPath(path))
        val request = Request.Builder()
            .url("$contentBase/2/files/download")
            .header("Authorization", "Bearer $token")
            .header("Dropbox-API-Arg", DropboxProtocol.asciiJson(arg.toString()))
            .post(ByteArray(0).toRequestBody(null))
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Dropbox signals a missing path with 409, which is mapped to 404 for callers.
                val status = if (response.code == 409) 404 else response.code
                throw HttpError(status, "Dropbox couldn't give back $path (HTTP ${response.code}).")
            }
            // Streams the body into dest instead of holding the whole file in memory.
            dest.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
        }
    }

    /** Every file under the root, recursively, following the continuation cursor page
     *  by page. Keys are the display paths without the leading slash. */
    override fun listFiles(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Lists recursively from the root, at most 2000 entries per page.
        var r = api("/2/files/list_folder", JSONObject().put("path", "").put("recursive", true).put("limit", 2000))
        while (true) {
            if (r.code != 200) fail(r)
            val entries = r.json.optJSONArray("entries")
            if (entries != null) {
                for (i in 0 until entries.length()) {
                    val entry = entries.getJSONObject(i)
                    if (entry.optString(".tag") == "file") {
                        // A display path of "/Notes/a.md" is stored under the key "Notes/a.md".
                        out[entry.getString("path_display").removePrefix("/")] = entry.getString("content_hash")
                    }
                }
            }
            if (!r.json.optBoolean("has_more")) break
            r = api("/2/files/list_folder/continue", JSONObject().put("cursor", r.json.getString("cursor")))
        }
        return out
    }

    override fun deleteFile(path: String, message: String, revision: String) {
        // parent_rev makes the delete conditional on the file still being at that revision.
        val r = api(
            "/2/files/delete_v2",
            JSONObject().put("path", DropboxProtocol.dropboxPath(path)).put("parent_rev", revision),
        )
        // A file that is already gone counts as deleted; any other conflict fails.
        if (r.code == 409 && r.summary.contains("not_found")) return
        if (r.code != 200) fail(r)
    }

    private companion object {
        val JSON = "application/json".toMediaType()
        /**
         * A single client is shared by every instance. The long read and write timeouts allow for
         * large uploads and downloads.
         */
        val http = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()
    }
}
