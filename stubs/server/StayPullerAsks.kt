/*
 * Stand-in for the StayPuller server: the ask endpoint (see StayPullerStub.kt). A plain stand-in
 * of the server's answers: it answers from the pod's stored files. A file whose name or text holds
 * a word of the question is a source, and the answer quotes the line the word was found on; when
 * no file matches, found is false and the answer says so.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

/** Words too common to pick a file by. */
private val COMMON = setOf(
    "the", "and", "for", "are", "was", "were", "what", "when", "where", "which", "who", "how", "does", "did",
    "is", "my", "our", "your", "with", "about", "this", "that", "have", "has", "from", "much", "many", "any",
)

internal fun StayPullerStub.askRoutes() {
    server.route("POST", "/api/v1/ask") { call ->
        if (!authorized(call)) return@route
        val question = call.json().optString("question")
        val words = Regex("[\\p{L}\\p{N}]+").findAll(question.lowercase()).map { it.value }
            .filter { it.length >= 3 && it !in COMMON }.toSet()
        // The app's own bookkeeping under .fenrilin/ is not a document.
        val hits = files.entries.filter { !it.key.startsWith(".fenrilin/") }.sortedBy { it.key }.mapNotNull { (path, bytes) ->
            val name = path.substringAfterLast('/')
            val line = String(bytes, Charsets.UTF_8).lines().firstOrNull { l -> words.any { it in l.lowercase() } }
            if (line != null || words.any { it in name.lowercase() }) Triple(path, name, line?.trim()?.take(200)) else null
        }
        val sources = JSONArray()
        for ((path, name, _) in hits) {
            sources.put(JSONObject().put("id", sha256(path.toByteArray()).take(16)).put("path", path)
                .put("title", name.substringBeforeLast('.')).put("type", name.substringAfterLast('.', "").lowercase()))
        }
        val answer = if (hits.isEmpty()) "Nothing in your Storage Pod matches \u201c$question\u201d."
            else hits.joinToString("\n") { (_, name, line) -> if (line != null) "$name: $line" else name }
        call.reply(200, JSONObject().put("answer", answer).put("found", hits.isNotEmpty()).put("sources", sources))
    }
}
