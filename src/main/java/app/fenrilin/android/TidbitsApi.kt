/*
 * Wraps the server's tidbit endpoints under /api/v1/tidbits using blocking OkHttp calls. `request`
 * builds every URL and adds the bearer token. Most endpoints go through `call`, which parses the
 * body as JSON. On success it maps that JSON through a per-endpoint lambda into `Res.ok`. On an
 * HTTP error or network failure it returns `Res.fail` with a message fit to show the user.
 * `fileBytes` skips `call` and returns raw bytes or null.
 */
package app.fenrilin.android

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

object TidbitsApi {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json".toMediaType()

    /**
     * The path is appended as is, so "/abc/edit" becomes "$server/api/v1/tidbits/abc/edit", and ""
     * targets the collection itself.
     */
    private fun request(server: String, token: String, path: String) = Request.Builder()
        .url("$server/api/v1/tidbits$path".toHttpUrl())
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")

    /**
     * A 401 always gets the sign-in message. Any other code uses the server's "message" field, so
     * a 500 with an empty body reads "...(HTTP 500)."
     */
    private fun problem(code: Int, j: JSONObject): String = when (code) {
        401 -> "You're signed out of StayPuller. Sign in again."
        else -> j.optString("message").ifEmpty { "Tidbits couldn't be reached right now (HTTP $code)." }
    }

    private fun <T> call(req: Request, ok: (JSONObject) -> T): Res<T> = try {
        http.newCall(req).execute().use { resp: Response ->
            val j = runCatching { JSONObject(resp.body?.string() ?: "") }.getOrNull() ?: JSONObject()
            if (resp.isSuccessful) Res.ok(ok(j)) else Res.fail(problem(resp.code, j))
        }
    } catch (e: IOException) {
        // Covers failed connections and timeouts: 20 seconds to connect and 60 seconds between
        // reads.
        Res.fail("Couldn't reach StayPuller. Check your connection.")
    }

    /**
     * Only "id" is required. Every other field falls back to an empty string, false or 0 when
     * absent.
     */
    private fun parse(o: JSONObject) = Tidbit(
        id = o.getString("id"),
        kind = o.optString("kind"),
        title = o.optString("title"),
        text = o.optString("text"),
        more = o.optBoolean("more"),
        file = o.optString("file"),
        image = o.optBoolean("image"),
        size = o.optLong("size"),
        updatedSec = o.optLong("updated"),
        sharedUntilSec = o.optLong("shared_until"),
        drawing = o.optBoolean("drawing"),
    )

    fun list(server: String, token: String): Res<List<Tidbit>> =
        call(request(server, token, "").get().build()) { j ->
            val a = j.optJSONArray("tidbits") ?: return@call emptyList()
            List(a.length()) { parse(a.getJSONObject(it)) }
        }

    fun full(server: String, token: String, id: String): Res<Tidbit> =
        call(request(server, token, "/$id").get().build()) { parse(it) }

    /** Raw bytes of the tidbit's file, or null if they couldn't be fetched. */
    fun fileBytes(server: String, token: String, id: String): ByteArray? = try {
        // Any non-2xx status or IOException gives null, and the server's error message is dropped.
        http.newCall(request(server, token, "/$id/file").get().build()).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    } catch (e: IOException) { null }

    /**
     * Action posts with no fields still send the body "{}".
     */
    private fun postJson(server: String, token: String, path: String, body: JSONObject = JSONObject()) =
        request(server, token, path).post(body.toString().toRequestBody(JSON)).build()

    /**
     * The `{ }` lambda ignores the response body, so success carries only Unit.
     */
    fun edit(server: String, token: String, id: String, title: String, text: String): Res<Unit> =
        call(postJson(server, token, "/$id/edit", JSONObject().put("title", title).put("text", text))) { }

    fun trash(server: String, token: String, id: String): Res<Unit> =
        call(postJson(server, token, "/$id/trash")) { }

    /** A stored drawing with its title and the server's message. */
    class Drawn(val doc: DrawingDoc?, val title: String, val message: String)

    fun drawing(server: String, token: String, id: String): Res<Drawn> =
        call(request(server, token, "/$id/drawing").get().build()) { j ->
            Drawn(j.optJSONObject("drawing")?.let { DrawingDoc.fromJson(it) },
                  j.optString("title"), j.optString("message"))
        }

    fun saveDrawing(server: String, token: String, id: String, title: String, doc: DrawingDoc): Res<Unit> =
        call(postJson(server, token, "/$id/drawing",
            JSONObject().put("title", title).put("drawing", doc.toJson()))) { }

    /**
     * Posting to the empty path creates a new tidbit rather than changing an existing one.
     */
    fun addDrawing(server: String, token: String, title: String, doc: DrawingDoc): Res<Unit> =
        call(postJson(server, token, "",
            JSONObject().put("title", title).put("drawing", doc.toJson()))) { }

    fun unshare(server: String, token: String, id: String): Res<Unit> =
        call(postJson(server, token, "/$id/unshare")) { }

    fun share(server: String, token: String, id: String, timer: String, pin: String): Res<TidbitShare> =
        call(postJson(server, token, "/$id/share",
            JSONObject().put("timer", timer).put("pin", pin))) { j ->
            TidbitShare(j.getString("url"), j.optLong("until"),
                        j.optBoolean("once"), j.optBoolean("pin"))
        }
}
