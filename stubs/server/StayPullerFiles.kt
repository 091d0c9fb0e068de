/*
 * Stand-in for the StayPuller server: the pod's files as the app browses them and its collections
 * (see StayPullerStub.kt). Recent files, a folder's listing (sub-folders and files, by name or by
 * date, or every file under it), search by name and the collections are all worked out from
 * StayPullerStub.files, .modified and .collections.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

/** A collection made on the web: a name over some pod paths. */
class StubCollection(val id: String, val name: String, val paths: List<String>, val updated: Long = System.currentTimeMillis())

internal fun StayPullerStub.fileRoutes() {
    /** One pod file as the API gives it; times on the wire are epoch seconds. */
    fun file(path: String, bytes: ByteArray) = JSONObject().put("name", path.substringAfterLast('/')).put("path", path)
        .put("size", bytes.size).put("modified", (modified[path] ?: 0L) / 1000)

    server.route("GET", "/api/v1/files/recent") { call ->
        if (!authorized(call)) return@route
        val limit = call.query["limit"]?.toIntOrNull() ?: 10
        val newest = files.entries.sortedByDescending { modified[it.key] ?: 0L }.take(limit)
        call.reply(200, JSONObject().put("files", JSONArray(newest.map { file(it.key, it.value) })))
    }
    server.route("GET", "/api/v1/files") { call ->
        if (!authorized(call)) return@route
        val dir = call.query["dir"].orEmpty().trim('/')
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        val under = files.entries.filter { it.key.startsWith(prefix) }
        val recursive = call.query["recursive"] == "1"
        val here = if (recursive) under else under.filter { '/' !in it.key.removePrefix(prefix) }
        val folders = if (recursive) emptyList() else under.map { it.key.removePrefix(prefix) }
            .filter { '/' in it }.map { it.substringBefore('/') }.distinct().sortedBy { it.lowercase() }
        val sorted = if (call.query["sort"] == "date") here.sortedByDescending { modified[it.key] ?: 0L }
            else here.sortedBy { it.key.lowercase() }
        call.reply(200, JSONObject().put("dir", dir).put("folders", JSONArray(folders))
            .put("files", JSONArray(sorted.map { file(it.key, it.value) })))
    }
    server.route("GET", "/api/v1/files/search") { call ->
        if (!authorized(call)) return@route
        val q = call.query["q"].orEmpty().trim()
        val hits = files.entries.filter { q.isNotEmpty() && it.key.substringAfterLast('/').contains(q, ignoreCase = true) }
            .sortedBy { it.key.lowercase() }
        call.reply(200, JSONObject().put("files", JSONArray(hits.map { file(it.key, it.value) })))
    }
    server.route("GET", "/api/v1/collections") { call ->
        if (!authorized(call)) return@route
        val list = collections.values.sortedBy { it.name.lowercase() }.map { c ->
            JSONObject().put("id", c.id).put("name", c.name).put("count", c.paths.size).put("updated", c.updated / 1000)
                .put("preview", JSONArray(c.paths.take(3).map { it.substringAfterLast('/') }))
        }
        call.reply(200, JSONObject().put("collections", JSONArray(list)))
    }
    server.route("GET", "/api/v1/collections/([^/]+)") { call ->
        if (!authorized(call)) return@route
        val c = collections[call.groups[0]] ?: return@route call.reply(404, JSONObject().put("message", "No such collection."))
        // A path the pod no longer holds stays in the collection, marked missing.
        val list = c.paths.map { p ->
            val name = p.substringAfterLast('/')
            JSONObject().put("name", name).put("title", name.substringBeforeLast('.')).put("path", p)
                .put("size", files[p]?.size ?: 0).put("missing", !files.containsKey(p))
        }
        call.reply(200, JSONObject().put("id", c.id).put("name", c.name).put("files", JSONArray(list)))
    }
}
