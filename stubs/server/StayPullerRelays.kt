/*
 * Stand-in for the StayPuller server: the relay storage endpoints under /api/v1/pod/relay/ (the
 * pod's files kept in StayPullerStub.files, each answered with its sha256) and the USB drives of
 * the account (/api/v1/drives, kept in StayPullerStub.drives; registering one makes it the pod in
 * StayPullerStub.account). See StayPullerStub.kt.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun StayPullerStub.relayRoutes() {
    val base = "/api/v1/pod/relay"
    /** The "path" query parameter, or a 400 and null. */
    fun path(call: Call): String? = call.query["path"]?.trim('/')?.takeIf { it.isNotEmpty() }
        .also { if (it == null) call.reply(400, JSONObject().put("error", "bad_path")) }

    server.route("GET", "$base/info") { call ->
        if (!authorized(call)) return@route
        val p = path(call) ?: return@route
        val bytes = files[p] ?: return@route call.reply(404, JSONObject().put("error", "not_found"))
        call.reply(200, JSONObject().put("sha256", sha256(bytes)).put("size", bytes.size))
    }
    server.route("PUT", "$base/file") { call ->
        if (!authorized(call)) return@route
        val p = path(call) ?: return@route
        files[p] = call.body
        call.reply(200, JSONObject().put("path", p).put("sha256", sha256(call.body)))
    }
    server.route("GET", "$base/file") { call ->
        if (!authorized(call)) return@route
        val p = path(call) ?: return@route
        files[p]?.let { call.reply(200, it) } ?: call.reply(404, JSONObject().put("error", "not_found"))
    }
    server.route("DELETE", "$base/file") { call ->
        if (!authorized(call)) return@route
        val p = path(call) ?: return@route
        if (files.remove(p) == null) call.reply(404, JSONObject().put("error", "not_found"))
        else call.reply(200, JSONObject().put("ok", true))
    }
    server.route("GET", "$base/list") { call ->
        if (!authorized(call)) return@route
        val list = JSONArray()
        files.toSortedMap().forEach { (p, b) -> list.put(JSONObject().put("path", p).put("sha256", sha256(b))) }
        call.reply(200, JSONObject().put("files", list))
    }

    server.route("GET", "/api/v1/drives") { call ->
        if (!authorized(call)) return@route
        call.reply(200, JSONObject().put("drives", JSONArray(drives.map { (id, label) ->
            JSONObject().put("id", id).put("label", label) })))
    }
    server.route("POST", "/api/v1/drives") { call ->
        if (!authorized(call)) return@route
        val body = call.json()
        val id = body.optString("drive_id").ifEmpty { return@route call.reply(400, JSONObject().put("error", "bad_drive")) }
        drives[id] = body.optString("label")
        // The registered drive becomes where the pod lives.
        account.provider = "usb"; account.place = drives[id]!!; account.driveId = id
        call.reply(200, JSONObject().put("id", id).put("label", drives[id]))
    }
}
