/*
 * Wraps three bearer-authenticated calls to a server (asking a question, filing a tidbit, reading
 * the notifications feed) over one shared OkHttp client. Each call builds its request from the
 * server base URL and device token, runs it synchronously, and returns failures as values
 * (Asked.Error, an error string or null) rather than throwing on network errors. Responses are
 * read with org.json opt getters, so missing fields become empty strings, false or zero. parseBell
 * turns a notifications JSON object into a Bell and can be called on its own.
 */
package app.fenrilin.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Ask — asks the server a question and files tidbits. Reuses the existing
 * device-token bearer.
 */
object ServerAi {

    /**
     * A single client serves every call, and a response may take up to two minutes before the read
     * fails with an IOException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()
    private val JSON = "application/json".toMediaType()

    sealed class Asked {
        class Ok(val answer: AskAnswer, val sources: List<IndexEntry>) : Asked()
        class Error(val message: String) : Asked()
    }

    /** POST /api/v1/ask {question,page:"phone"} — blocking; call off the main thread. */
    fun ask(server: String, deviceToken: String, question: String): Asked {
        val body = JSONObject().put("question", question).put("page", "phone").toString()
            .toRequestBody(JSON)
        val req = Request.Builder()
            .url("$server/api/v1/ask")
            .header("Authorization", "Bearer $deviceToken")
            .post(body)
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that isn't JSON, such as an HTML error page, becomes an empty object, so
                // the opt lookups below return defaults instead of throwing.
                val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                if (!resp.isSuccessful) {
                    // A 401 always gets the fixed sign-in message, even when the server sent its
                    // own; otherwise the server's message is used, and failing that the generic
                    // text with the code, e.g. HTTP 503.
                    val msg = if (resp.code == 401) "You're signed out of StayPuller. Sign in again."
                        else json.optString("message").takeIf { it.isNotEmpty() }
                            ?: "Ask couldn't answer right now (HTTP ${resp.code}). Try again in a moment."
                    // This returns from ask itself, and use still closes the response on the way
                    // out.
                    return Asked.Error(msg)
                }
                val srcs = json.optJSONArray("sources")?.let { arr ->
                    (0 until arr.length()).mapNotNull(arr::optJSONObject).map {
                        // Array elements that aren't objects are dropped by mapNotNull; each
                        // source fills only id, path, title and type, with 0L and empty strings
                        // for the other IndexEntry fields.
                        IndexEntry(it.optString("id"), it.optString("path"), it.optString("title"), it.optString("type"), 0L, "", "")
                    }
                }.orEmpty()
                // A missing "found" reads as false, and a missing answer reads as an empty string.
                Asked.Ok(AskAnswer(json.optString("answer").trim(), json.optBoolean("found")), srcs)
            }
        } catch (_: IOException) {
            Asked.Error("Couldn't reach StayPuller. Check your connection.")
        }
    }

    /** POST /api/v1/tidbits (JSON, or multipart when a file is attached); null on success, else an error message. */
    fun addTidbit(
        server: String, deviceToken: String, text: String, title: String,
        file: Pair<String, ByteArray>? = null,   // (filename, bytes)
    ): String? {
        val builder = Request.Builder()
            .url("$server/api/v1/tidbits")
            .header("Authorization", "Bearer $deviceToken")
        // Both branches send the same text and title fields; the multipart branch adds a "file"
        // part named by the pair's first element.
        val body = if (file == null) {
            JSONObject().put("text", text).put("title", title).toString().toRequestBody(JSON)
        } else {
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("text", text)
                .addFormDataPart("title", title)
                .addFormDataPart(
                    "file", file.first,
                    file.second.toRequestBody("application/octet-stream".toMediaType())
                ).build()
        }
        return try {
            http.newCall(builder.post(body).build()).execute().use { resp ->
                if (resp.isSuccessful) null
                else {
                    // The body is read only on failure, so a successful response returns null
                    // without being consumed.
                    val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull() ?: JSONObject()
                    if (resp.code == 401) "You're signed out of StayPuller. Sign in again."
                    else json.optString("message").takeIf { it.isNotEmpty() }
                        ?: "Tidbits couldn't be reached right now (HTTP ${resp.code})."
                }
            }
        } catch (_: IOException) {
            "Couldn't reach StayPuller. Check your connection."
        }
    }

    /**
     * GET /api/v1/notifications: attention + deadline-reminder feed.
     * Returns null when the request fails or the response can't be parsed.
     */
    fun bell(server: String, deviceToken: String): Bell? {
        val req = Request.Builder()
            .url("$server/api/v1/notifications".toHttpUrl())
            .header("Authorization", "Bearer $deviceToken")
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // Text that is not valid JSON raises JSONException, which the catch below turns
                // into null.
                val json = JSONObject(resp.body!!.string())
                parseBell(json)
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * A missing or non-array "attention" or "reminders" key yields an empty list, and a missing
     * count or more yields 0.
     */
    fun parseBell(json: JSONObject): Bell {
        fun items(key: String): List<BellItem> {
            val arr = json.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull(arr::optJSONObject).map {
                BellItem(
                    it.optString("text"),
                    it.optString("meta"),
                    it.optString("href"),
                    it.optBoolean("late"),
                    it.optString("level") == "warn",
                )
            }
        }
        return Bell(items("attention"), items("reminders"), json.optInt("count"), json.optInt("more"))
    }
}
