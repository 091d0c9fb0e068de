/*
 * Stand-in for the StayPuller server: the shares (see StayPullerStub.kt). Sharing files of the pod
 * records one share per file and address and reports those addresses as shared; it sends no mail.
 * Shares with me come from other people's pods, so each carries the file's bytes: the app can
 * download one or save it into the pod (under "Saved/", numbered when the name is taken).
 */
package stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One file shared by [owner] with [recipient]; [bytes] is set for a file from another pod. */
class StubShare(
    val id: String, val path: String, val name: String, val size: Long,
    val owner: String, val recipient: String, val note: String, val bytes: ByteArray? = null,
) {
    @Volatile var lastOpened = 0L
    @Volatile var downloads = 0
}

internal fun StayPullerStub.shareRoutes() {
    fun json(s: StubShare) = JSONObject().put("id", s.id).put("name", s.name).put("path", s.path).put("size", s.size)
        .put("owner", s.owner).put("recipient", s.recipient).put("note", s.note)
        .put("last_opened", s.lastOpened / 1000).put("downloads", s.downloads)
    /** A share with this account, or a 404 and null. */
    fun withMe(call: Call): StubShare? = shares.firstOrNull { it.id == call.groups[0] && it.recipient == account.email }
        .also { if (it == null) call.reply(404, JSONObject().put("message", "That share is gone.")) }

    server.route("GET", "/api/v1/shares") { call ->
        if (!authorized(call)) return@route
        call.reply(200, JSONObject()
            .put("with_me", JSONArray(shares.filter { it.recipient == account.email }.map(::json)))
            .put("by_me", JSONArray(shares.filter { it.owner == account.email }.map(::json))))
    }
    server.route("POST", "/api/v1/shares") { call ->
        if (!authorized(call)) return@route
        val body = call.json()
        val paths = body.optJSONArray("paths")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val emails = body.optJSONArray("emails")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        if (paths.isEmpty() || emails.isEmpty()) return@route call.reply(400, JSONObject().put("error", "bad_request")
            .put("message", "Choose a file and someone to share it with."))
        paths.firstOrNull { !files.containsKey(it) }?.let {
            return@route call.reply(404, JSONObject().put("error", "not_found").put("message", "$it isn't in your Storage Pod."))
        }
        for (p in paths) for (e in emails) {
            shares += StubShare(UUID.randomUUID().toString(), p, p.substringAfterLast('/'), files[p]!!.size.toLong(),
                account.email, e, body.optString("note"))
        }
        call.reply(200, JSONObject().put("shared", JSONArray(emails)).put("email_failed", JSONArray()))
    }
    server.route("DELETE", "/api/v1/shares/([^/]+)") { call ->
        if (!authorized(call)) return@route
        val s = shares.firstOrNull { it.id == call.groups[0] && it.owner == account.email }
            ?: return@route call.reply(404, JSONObject().put("message", "That share is gone."))
        shares.remove(s)
        call.reply(200, JSONObject().put("ok", true))
    }
    server.route("POST", "/api/v1/shared/([^/]+)/save") { call ->
        if (!authorized(call)) return@route
        val s = withMe(call) ?: return@route
        var path = "Saved/${s.name}"
        var n = 1
        while (files.containsKey(path)) path = "Saved/${s.name.substringBeforeLast('.')} (${++n})" +
            (if ('.' in s.name) ".${s.name.substringAfterLast('.')}" else "")
        files[path] = s.bytes ?: ByteArray(0)
        call.reply(200, JSONObject().put("path", path))
    }
    server.route("GET", "/api/v1/shared/([^/]+)/download") { call ->
        if (!authorized(call)) return@route
        val s = withMe(call) ?: return@route
        s.lastOpened = System.currentTimeMillis()
        s.downloads++
        call.reply(200, s.bytes ?: ByteArray(0))
    }
}
