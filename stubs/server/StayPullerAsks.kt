/*
 * Stand-in for the StayPuller server: the ask endpoint (see StayPullerStub.kt). A plain stand-in
 * of the server's answers: it answers from the pod's stored files, a scan through the index object
 * the app keeps for it. A file whose name or text holds a word of the question is a source, and the
 * answer quotes the line the word was found on; when no file matches, found is false and the
 * answer says so.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

/** Words too common to pick a file by. */
private val COMMON = setOf(
    "the", "and", "for", "are", "was", "were", "what", "when", "where", "which", "who", "how", "does", "did",
    "is", "my", "our", "your", "with", "about", "this", "that", "have", "has", "from", "much", "many", "any",
)

/** One document the answers can come from. */
private class Doc(val id: String, val path: String, val title: String, val type: String, val text: String)

internal fun StayPullerStub.askRoutes() {
    server.route("POST", "/api/v1/ask") { call ->
        if (!authorized(call)) return@route
        val question = call.json().optString("question")
        val words = Regex("[\\p{L}\\p{N}]+").findAll(question.lowercase()).map { it.value }
            .filter { it.length >= 3 && it !in COMMON }.toSet()
        // A scan's text is in its index object (.fenrilin/index/<id>.json, the app's IndexEntry), which
        // stands for the scan itself; the app's other bookkeeping under .fenrilin/ is no document.
        val indexed = files.filterKeys { it.startsWith(".fenrilin/index/") && it.endsWith(".json") }.values
            .mapNotNull { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
            .map { Doc(it.optString("id"), it.optString("path"), it.optString("title"), it.optString("type"),
                listOf(it.optString("title"), it.optString("facts"), it.optString("text")).joinToString("\n")) }
        val docs = indexed + files.entries.filter { (p, _) -> !p.startsWith(".fenrilin/") && indexed.none { it.path == p } }
            .map { (p, bytes) ->
                val name = p.substringAfterLast('/')
                Doc(sha256(p.toByteArray()).take(16), p, name.substringBeforeLast('.'), name.substringAfterLast('.', "").lowercase(),
                    name + "\n" + String(bytes, Charsets.UTF_8))
            }
        val hits = docs.sortedBy { it.path }.mapNotNull { d ->
            val line = d.text.lines().firstOrNull { l -> words.any { it in l.lowercase() } }?.trim()?.take(200)
            if (line != null) d to line else null
        }
        val sources = JSONArray()
        for ((d, _) in hits) {
            sources.put(JSONObject().put("id", d.id).put("path", d.path).put("title", d.title).put("type", d.type))
        }
        val answer = if (hits.isEmpty()) "Nothing in your Storage Pod matches \u201c$question\u201d."
            else hits.joinToString("\n") { (d, line) -> "${d.path.substringAfterLast('/')}: $line" }
        call.reply(200, JSONObject().put("answer", answer).put("found", hits.isNotEmpty()).put("sources", sources))
    }
}
