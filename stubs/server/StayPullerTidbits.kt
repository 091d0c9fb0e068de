/*
 * Stand-in for the StayPuller server: the tidbit endpoints (see StayPullerStub.kt). Tidbits (text,
 * a file, or a drawing) are kept in memory in StayPullerStub.tidbits: added as JSON or multipart,
 * listed (text cut short with "more"), read in full, edited, trashed, their file and drawing read
 * and written, and shared by link with a timer and an optional PIN; the link itself is served at
 * /t/{token}.
 */
package stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One tidbit as the stand-in keeps it. */
class StubTidbit(
    val id: String,
    @Volatile var title: String,
    @Volatile var text: String,
    val file: String = "",
    val bytes: ByteArray? = null,
    @Volatile var drawing: JSONObject? = null,
) {
    @Volatile var updated: Long = now()
    val added = System.nanoTime()
    @Volatile var trashed = false
    @Volatile var sharedUntil = 0L
    @Volatile var shareToken: String? = null
    @Volatile var shareOnce = false
    @Volatile var sharePin = ""

    val image get() = file.substringAfterLast('.', "").lowercase() in setOf("png", "jpg", "jpeg", "gif", "webp")

    /** The wire form; in a list the text is cut to [PREVIEW] characters and "more" says so. */
    fun toJson(full: Boolean) = JSONObject()
        .put("id", id)
        .put("kind", when { drawing != null -> "drawing"; image -> "image"; file.isNotEmpty() -> "file"; else -> "text" })
        .put("title", title)
        .put("text", if (full) text else text.take(PREVIEW))
        .put("more", !full && text.length > PREVIEW)
        .put("file", file)
        .put("image", image)
        .put("size", bytes?.size?.toLong() ?: text.toByteArray().size.toLong())
        .put("updated", updated)
        .put("shared_until", if (shareToken == null) 0L else sharedUntil)
        .put("drawing", drawing != null)

    companion object {
        const val PREVIEW = 200
        fun now() = System.currentTimeMillis() / 1000
    }
}

/** The parts of a multipart/form-data body: name -> (filename or null, bytes). */
private fun multipart(call: Call): Map<String, Pair<String?, ByteArray>> {
    val boundary = call.header("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
    // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
    val raw = String(call.body, Charsets.ISO_8859_1)
    return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
        val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        name to (filename to body.toByteArray(Charsets.ISO_8859_1))
    }
}

/** Seconds a share link lasts for a timer such as "10m", "1h", "7d"; "once" lasts a day. */
private fun timerSeconds(timer: String): Long? {
    if (timer == "once") return 86_400
    val m = Regex("(\\d+)([mhd])").matchEntire(timer) ?: return null
    return m.groupValues[1].toLong() * when (m.groupValues[2]) { "m" -> 60L; "h" -> 3_600L; else -> 86_400L }
}

internal fun StayPullerStub.tidbitRoutes() {
    val base = "/api/v1/tidbits"
    /** The live (not trashed) tidbit the path names, or a 404 and null. */
    fun tidbit(call: Call): StubTidbit? {
        val t = tidbits[call.groups[0]]?.takeIf { !it.trashed }
        if (t == null) call.reply(404, JSONObject().put("message", "That tidbit isn't there any more."))
        return t
    }
    val ok = JSONObject().put("ok", true)

    server.route("GET", base) { call ->
        if (!authorized(call)) return@route
        val list = tidbits.values.filter { !it.trashed }.sortedWith(compareByDescending<StubTidbit> { it.updated }.thenByDescending { it.added })
        call.reply(200, JSONObject().put("tidbits", JSONArray(list.map { it.toJson(full = false) })))
    }
    // Add: JSON {text,title}, JSON {title,drawing}, or multipart text/title/file.
    server.route("POST", base) { call ->
        if (!authorized(call)) return@route
        val id = UUID.randomUUID().toString().take(8)
        val t = if (call.header("Content-Type").orEmpty().startsWith("multipart/form-data")) {
            val parts = multipart(call)
            val file = parts["file"]
            StubTidbit(id, parts["title"]?.second?.toString(Charsets.UTF_8).orEmpty(),
                parts["text"]?.second?.toString(Charsets.UTF_8).orEmpty(), file?.first.orEmpty(), file?.second)
        } else {
            val j = call.json()
            StubTidbit(id, j.optString("title"), j.optString("text"), drawing = j.optJSONObject("drawing"))
        }
        if (t.text.isBlank() && t.bytes == null && t.drawing == null) {
            call.reply(400, JSONObject().put("message", "A tidbit needs some text, a file or a drawing."))
            return@route
        }
        tidbits[id] = t
        call.reply(200, JSONObject().put("id", id))
    }
    server.route("GET", "$base/([^/]+)") { call ->
        if (!authorized(call)) return@route
        tidbit(call)?.let { call.reply(200, it.toJson(full = true)) }
    }
    server.route("GET", "$base/([^/]+)/file") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        t.bytes?.let { call.reply(200, it) } ?: call.reply(404, JSONObject().put("message", "This tidbit has no file."))
    }
    server.route("POST", "$base/([^/]+)/edit") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        val j = call.json()
        t.title = j.optString("title", t.title)
        t.text = j.optString("text", t.text)
        t.updated = StubTidbit.now()
        call.reply(200, ok)
    }
    server.route("POST", "$base/([^/]+)/trash") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        t.trashed = true
        t.shareToken = null
        call.reply(200, ok)
    }
    server.route("GET", "$base/([^/]+)/drawing") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        val j = JSONObject().put("title", t.title)
        t.drawing?.let { j.put("drawing", it) } ?: j.put("message", "That tidbit isn't a drawing.")
        call.reply(200, j)
    }
    server.route("POST", "$base/([^/]+)/drawing") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        val j = call.json()
        val d = j.optJSONObject("drawing")
        if (d == null) {
            call.reply(400, JSONObject().put("message", "No drawing was sent."))
            return@route
        }
        t.drawing = d
        t.title = j.optString("title", t.title)
        t.updated = StubTidbit.now()
        call.reply(200, ok)
    }
    server.route("POST", "$base/([^/]+)/share") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        val j = call.json()
        val timer = j.optString("timer")
        val secs = timerSeconds(timer)
        if (secs == null) {
            call.reply(400, JSONObject().put("message", "Unknown link timer \"$timer\"."))
            return@route
        }
        t.shareToken = UUID.randomUUID().toString().replace("-", "")
        t.sharedUntil = StubTidbit.now() + secs
        t.shareOnce = timer == "once"
        t.sharePin = j.optString("pin")
        call.reply(200, JSONObject().put("url", "$url/t/${t.shareToken}").put("until", t.sharedUntil)
            .put("once", t.shareOnce).put("pin", t.sharePin.isNotEmpty()))
    }
    server.route("POST", "$base/([^/]+)/unshare") { call ->
        if (!authorized(call)) return@route
        val t = tidbit(call) ?: return@route
        t.shareToken = null
        t.sharedUntil = 0
        call.reply(200, ok)
    }
    // The share link: the file or the text, while the link lasts, with ?pin= when it has one.
    server.route("GET", "/t/([^/]+)") { call ->
        val t = tidbits.values.firstOrNull { !it.trashed && it.shareToken != null && it.shareToken == call.groups[0] }
        when {
            t == null || t.sharedUntil < StubTidbit.now() -> call.replyText(404, "This link has run out.")
            t.sharePin.isNotEmpty() && call.query["pin"] != t.sharePin -> call.replyText(403, "This link needs its PIN.")
            else -> {
                if (t.shareOnce) t.shareToken = null
                t.bytes?.let { call.reply(200, it) } ?: call.replyText(200, t.text)
            }
        }
    }
}
