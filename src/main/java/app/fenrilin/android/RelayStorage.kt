/*
 * Implements Storage against a relay HTTP API, turning each operation into one authenticated call
 * under the server's relay path. Every method builds its URL with url, adds the bearer header with
 * request, and runs it on the one shared client. Any unsuccessful response is passed to fail,
 * which throws an HttpError carrying a user-facing message. File identity throughout is the
 * lower-case hex SHA-256 of the content, so local and remote files can be compared directly.
 */
package app.fenrilin.android

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * [Storage] backed by the Storage Pod relay HTTP API.
 */
class RelayStorage(
    private val server: String,
    private val deviceToken: String,
    override val name: String,
    override val maxFileBytes: Long,
) : Storage {

    /**
     * Query values go through addQueryParameter, so they are percent-encoded. For example, path "a
     * b.pdf" becomes info?path=a%20b.pdf. toHttpUrl throws if server is not a valid http or https
     * URL.
     */
    private fun url(path: String, vararg query: Pair<String, String>) =
        "$server/api/v1/pod/relay/$path".toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

    private fun request(url: HttpUrl) =
        Request.Builder().url(url).header("Authorization", "Bearer $deviceToken")

    /**
     * The body is read as JSON for an "error" field, and any parse failure gives "". A 507 is
     * reported with status 413, so callers see one status for both "too big" and "full". The
     * detail branches are tried in order, so a 413 whose error is "store_full" gets the "full"
     * message.
     */
    private fun Response.fail(what: String): Nothing {
        val err = runCatching { JSONObject(body?.string().orEmpty()).optString("error") }.getOrDefault("")
        val status = when (code) {
            401 -> 401
            413, 507 -> 413
            else -> code
        }
        val detail = when {
            code == 401 -> "You're signed out of StayPuller. Sign in again."
            code == 507 || err == "store_full" -> "Your $name is full, so your Storage Pod can't take more files."
            code == 413 || err == "too_big" -> "That file is too big for your $name through StayPuller."
            code == 409 -> "Your Storage Pod's $name access needs reconnecting at ${server}/connections"
            code == 429 -> "StayPuller is limiting requests. It will try again."
            else -> "StayPuller couldn't reach your $name ($what, HTTP $code)."
        }
        throw HttpError(status, detail)
    }

    override fun fileInfo(path: String): RemoteFile? {
        http.newCall(request(url("info", "path" to path)).build()).execute().use { r ->
            if (r.code == 404) return null
            if (!r.isSuccessful) r.fail("looking up $path")
            val body = JSONObject(r.body!!.string())
            // When the server sends no "rev", the sha256 doubles as the revision.
            return RemoteFile(
                body.getString("sha256"),
                body.optString("rev", body.getString("sha256")),
            )
        }
    }

    /**
     * Reads the file in 64 KiB chunks, so large files never sit whole in memory. The result is 64
     * lower-case hex characters, the same form as the sha256 values in listFiles and fileInfo.
     */
    override fun localContentId(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    override fun putFile(path: String, message: String, file: File, replacingRevision: String?) {
        val req = request(url("file", "path" to path, "message" to message))
            .put(file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        // The file is streamed as the raw request body. Any non-2xx status ends in fail, which
        // throws.
        http.newCall(req).execute().use { if (!it.isSuccessful) it.fail("saving $path") }
    }

    override fun downloadFile(path: String, dest: File) {
        http.newCall(request(url("file", "path" to path)).build()).execute().use { r ->
            if (!r.isSuccessful) r.fail("reading $path")
            // dest is opened only after the status check passes, so a failed response leaves an
            // existing dest untouched.
            dest.outputStream().use { r.body!!.byteStream().copyTo(it) }
        }
    }

    override fun listFiles(): Map<String, String> {
        http.newCall(request(url("list")).build()).execute().use { r ->
            if (!r.isSuccessful) r.fail("listing your files")
            val arr = JSONObject(r.body!!.string()).getJSONArray("files")
            val out = mutableMapOf<String, String>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // If the server lists a path twice, the later entry wins. The value is the sha256
                // content id, as fileInfo and localContentId give it.
                out[o.getString("path")] = o.getString("sha256")
            }
            return out
        }
    }

    override fun deleteFile(path: String, message: String, revision: String) {
        // A file that is already gone (404) counts as deleted.
        val req = request(url("file", "path" to path, "message" to message)).delete().build()
        http.newCall(req).execute().use {
            if (!it.isSuccessful && it.code != 404) it.fail("removing $path")
        }
    }

    /**
     * Held in the companion object, so all instances share one connection pool.
     */
    private companion object {
        /** Long read and write timeouts so large files can finish moving. */
        val http = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()
    }
}
