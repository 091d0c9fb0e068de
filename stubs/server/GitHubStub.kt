/*
 * Stand-in for the GitHub REST API (test and start-command support, not part of the app), as the
 * app's GitHub client uses it: GET /user; GET /repos/{owner}/{repo}; POST /user/repos; the
 * contents API (GET as JSON or raw, PUT with base64 content and the replaced blob SHA, DELETE with
 * it); GET /repos/{owner}/{repo}/git/trees/HEAD?recursive=1. It keeps each repository's files in
 * memory and gives git blob SHAs (SHA-1 of "blob <len>\0" + bytes). Tokens are known through
 * [addUser]; a repository is seen only by its owner's token.
 */
package stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class GitHubStub {
    val server = StubServer()
    val url: String get() = server.url

    /** token -> login */
    val users = ConcurrentHashMap<String, String>()
    /** "owner/repo" -> (path -> bytes) */
    val repos = ConcurrentHashMap<String, ConcurrentHashMap<String, ByteArray>>()

    fun addUser(token: String, login: String) { users[token] = login }

    /** The files of [owner]'s repository [repo], or null when it doesn't exist. */
    fun files(owner: String, repo: String): Map<String, ByteArray>? = repos["$owner/$repo"]

    fun blobSha(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-1")
        d.update("blob ${bytes.size}\u0000".toByteArray())
        return d.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun fail(call: Call, code: Int, message: String) = call.reply(code, JSONObject().put("message", message))

    /** The caller's login, or a 401 and null. */
    private fun login(call: Call): String? =
        users[call.bearer].also { if (it == null) fail(call, 401, "Bad credentials") }

    /** The repository the path names when the caller owns it, or a 404 and null. */
    private fun repo(call: Call): ConcurrentHashMap<String, ByteArray>? {
        val me = login(call) ?: return null
        val (owner, name) = call.groups
        return repos["$owner/$name"]?.takeIf { owner == me }.also { if (it == null) fail(call, 404, "Not Found") }
    }

    private fun decode(s: String) = java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    fun start(): GitHubStub {
        server.route("GET", "/user") { call -> login(call)?.let { call.reply(200, JSONObject().put("login", it)) } }
        server.route("POST", "/user/repos") { call ->
            val me = login(call) ?: return@route
            val name = call.json().optString("name")
            if (repos.containsKey("$me/$name")) return@route fail(call, 422, "name already exists on this account")
            val files = ConcurrentHashMap<String, ByteArray>()
            if (call.json().optBoolean("auto_init")) files["README.md"] = "# $name\n".toByteArray()
            repos["$me/$name"] = files
            call.reply(201, JSONObject().put("name", name).put("full_name", "$me/$name")
                .put("private", call.json().optBoolean("private")))
        }
        server.route("GET", "/repos/([^/]+)/([^/]+)") { call ->
            repo(call) ?: return@route
            call.reply(200, JSONObject().put("name", call.groups[1]).put("full_name", "${call.groups[0]}/${call.groups[1]}"))
        }
        server.route("GET", "/repos/([^/]+)/([^/]+)/git/trees/HEAD") { call ->
            val files = repo(call) ?: return@route
            if (files.isEmpty()) return@route fail(call, 409, "Git Repository is empty.")
            val tree = JSONArray()
            // Folders as "tree" entries, then files as "blob" entries with their blob SHAs.
            files.keys.flatMap { p -> p.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.toSortedSet()
                .forEach { tree.put(JSONObject().put("path", it).put("type", "tree")) }
            files.toSortedMap().forEach { (p, b) ->
                tree.put(JSONObject().put("path", p).put("type", "blob").put("sha", blobSha(b)).put("size", b.size))
            }
            call.reply(200, JSONObject().put("tree", tree).put("truncated", false))
        }
        server.route("GET", "/repos/([^/]+)/([^/]+)/contents/(.+)") { call ->
            val files = repo(call) ?: return@route
            val path = decode(call.groups[2])
            val bytes = files[path]
            if (bytes == null) {
                // A folder lists its entries; anything else is absent.
                val inside = files.keys.filter { it.startsWith("$path/") }
                if (inside.isEmpty()) return@route fail(call, 404, "Not Found")
                return@route call.reply(200, JSONArray(inside.map { JSONObject().put("path", it).put("type", "file") }))
            }
            if (call.header("Accept") == "application/vnd.github.raw") return@route call.reply(200, bytes)
            call.reply(200, JSONObject().put("type", "file").put("path", path).put("sha", blobSha(bytes))
                .put("size", bytes.size).put("encoding", "base64").put("content", Base64.getEncoder().encodeToString(bytes)))
        }
        server.route("PUT", "/repos/([^/]+)/([^/]+)/contents/(.+)") { call ->
            val files = repo(call) ?: return@route
            val path = decode(call.groups[2])
            val body = call.json()
            val current = files[path]?.let(::blobSha)
            val sha = body.optString("sha").ifEmpty { null }
            // As GitHub: replacing needs the current blob SHA, creating must not name one.
            if (current != null && sha == null) return@route fail(call, 422, "\"sha\" wasn't supplied.")
            if (current != sha) return@route fail(call, 409, "$path does not match $sha")
            val bytes = Base64.getDecoder().decode(body.getString("content"))
            files[path] = bytes
            call.reply(if (current == null) 201 else 200, JSONObject()
                .put("content", JSONObject().put("path", path).put("sha", blobSha(bytes))))
        }
        server.route("DELETE", "/repos/([^/]+)/([^/]+)/contents/(.+)") { call ->
            val files = repo(call) ?: return@route
            val path = decode(call.groups[2])
            val current = files[path]?.let(::blobSha) ?: return@route fail(call, 404, "Not Found")
            if (call.json().optString("sha") != current) return@route fail(call, 409, "$path does not match")
            files.remove(path)
            call.reply(200, JSONObject().put("content", JSONObject.NULL))
        }
        server.start()
        return this
    }
}
