package app.fenrilin.android

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The GitHub REST API for a token account: the vault is the private repository [REPO] of the
 * token's user ([owner] = login). Paths are vault-relative. HTTP errors throw [HttpError].
 */
class GitHub(private val token: String) {

    /** Read at call time, so a setting can point the client at another server. */
    private val base: String get() = System.getProperty("fenrilin.api.base") ?: BuildConfig.API_BASE

    private fun url(path: String): HttpUrl = "$base/$path".toHttpUrl()

    /** `repos/<owner>/<repo>/contents/<path>`, each path segment encoded. */
    private fun contents(owner: String, path: String): HttpUrl =
        url("repos/$owner/$REPO/contents/").newBuilder().addPathSegments(path).build()

    private fun request(url: HttpUrl) = Request.Builder().url(url)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/vnd.github+json")
        .header("X-GitHub-Api-Version", "2022-11-28")

    private fun Response.fail(what: String): Nothing {
        val detail = runCatching { JSONObject(body?.string().orEmpty()).optString("message") }.getOrDefault("")
        throw HttpError(code, when (code) {
            401 -> "GitHub didn't accept the token. Check it and try again."
            403 -> "GitHub refused $what${if (detail.isNotEmpty()) ": $detail" else ""}."
            else -> "GitHub couldn't finish $what (HTTP $code${if (detail.isNotEmpty()) ", $detail" else ""})."
        })
    }

    /** The token's user login. */
    @Throws(IOException::class)
    fun currentUser(): String =
        http.newCall(request(url("user")).build()).execute().use { r ->
            if (!r.isSuccessful) r.fail("reading your account")
            JSONObject(r.body!!.string()).getString("login")
        }

    /** Creates the private vault repository when the user doesn't have it yet. */
    @Throws(IOException::class)
    fun ensureRepo(owner: String) {
        http.newCall(request(url("repos/$owner/$REPO")).build()).execute().use { r ->
            if (r.isSuccessful) return
            if (r.code != 404) r.fail("looking for the $REPO repository")
        }
        val body = JSONObject().put("name", REPO).put("private", true).put("auto_init", true)
            .put("description", "Storage Pod")
        http.newCall(request(url("user/repos")).post(body.toString().toRequestBody(JSON)).build()).execute()
            .use { if (!it.isSuccessful) it.fail("creating the $REPO repository") }
    }

    /** The blob SHA of the file at [path], or null when nothing is there. */
    @Throws(IOException::class)
    fun fileSha(owner: String, path: String): String? =
        http.newCall(request(contents(owner, path)).build()).execute().use { r ->
            if (r.code == 404) return null
            if (!r.isSuccessful) r.fail("looking up $path")
            // A folder at the path lists as an array: no file there.
            val text = r.body!!.string()
            if (text.trimStart().startsWith("[")) return null
            JSONObject(text).takeIf { it.optString("type") == "file" }?.getString("sha")
        }

    /** Creates the file, or replaces the version [sha] when one is given. */
    @Throws(IOException::class)
    fun putFile(owner: String, path: String, message: String, file: File, sha: String?) {
        val body = JSONObject().put("message", message)
            .put("content", Base64.getEncoder().encodeToString(file.readBytes()))
        if (sha != null) body.put("sha", sha)
        http.newCall(request(contents(owner, path)).put(body.toString().toRequestBody(JSON)).build()).execute()
            .use { if (!it.isSuccessful) it.fail("saving $path") }
    }

    /** The raw bytes of [path], streamed into [dest]. */
    @Throws(IOException::class)
    fun downloadFile(owner: String, path: String, dest: File) {
        val req = request(contents(owner, path)).header("Accept", "application/vnd.github.raw").build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) r.fail("reading $path")
            dest.outputStream().use { r.body!!.byteStream().copyTo(it) }
        }
    }

    /** Every file in the vault: path → blob SHA. An empty repository lists nothing. */
    @Throws(IOException::class)
    fun listFiles(owner: String): Map<String, String> {
        val u = url("repos/$owner/$REPO/git/trees/HEAD").newBuilder().addQueryParameter("recursive", "1").build()
        http.newCall(request(u).build()).execute().use { r ->
            if (r.code == 404 || r.code == 409) return emptyMap()
            if (!r.isSuccessful) r.fail("listing your files")
            val tree = JSONObject(r.body!!.string()).getJSONArray("tree")
            val out = LinkedHashMap<String, String>()
            for (i in 0 until tree.length()) {
                val o = tree.getJSONObject(i)
                if (o.optString("type") == "blob") out[o.getString("path")] = o.getString("sha")
            }
            return out
        }
    }

    /** Removes the version [sha] of [path]; a file already gone counts as removed. */
    @Throws(IOException::class)
    fun deleteFile(owner: String, path: String, message: String, sha: String) {
        val body = JSONObject().put("message", message).put("sha", sha)
        http.newCall(request(contents(owner, path)).delete(body.toString().toRequestBody(JSON)).build()).execute()
            .use { if (!it.isSuccessful && it.code != 404) it.fail("removing $path") }
    }

    companion object {
        /** The vault repository in the user's account. */
        const val REPO = "storage-pod"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val http = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()

        /** git's blob SHA-1 of a local file: SHA-1 over "blob <length>\0" and the bytes. */
        @Throws(IOException::class)
        fun gitBlobSha(file: File): String {
            val digest = MessageDigest.getInstance("SHA-1")
            digest.update("blob ${file.length()}\u0000".toByteArray())
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
