/*
 * Stand-in for the Anthropic API: the Messages endpoint (POST /v1/messages, with the API key)
 * that the anthropic-java client calls for a user's own Claude key. A plain stand-in: it refuses
 * every key it was not given with 401, as the real API refuses an unknown key, and answers a
 * question from the <document> blocks of the message, in the JSON shape the app asks for
 * ({answer, source_ids, found}): the documents sharing a word with the question are the sources.
 */
package stubs

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class AnthropicStub {
    val server = StubServer()
    val url: String get() = server.url
    /** The API keys this stand-in accepts. */
    val keys = CopyOnWriteArraySet<String>()
    private val count = AtomicInteger()

    fun start(): AnthropicStub {
        server.route("POST", "/v1/messages") { call ->
            // The key comes as x-api-key, or as a bearer token (what this anthropic-java release sends).
            if ((call.header("x-api-key") ?: call.bearer) !in keys) {
                call.reply(401, JSONObject().put("type", "error").put("error",
                    JSONObject().put("type", "authentication_error").put("message", "invalid x-api-key")))
                return@route
            }
            val req = call.json()
            val text = answer(userText(req))
            call.reply(200, JSONObject()
                .put("id", "msg_stub_${count.incrementAndGet()}").put("type", "message").put("role", "assistant")
                .put("model", req.optString("model"))
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text)))
                .put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
                .put("usage", JSONObject().put("input_tokens", call.body.size / 4).put("output_tokens", text.length / 4)))
        }
        server.start()
        return this
    }

    /** The text of the last user message (a string, or text blocks). */
    private fun userText(req: JSONObject): String {
        val messages = req.optJSONArray("messages") ?: return ""
        val content = messages.optJSONObject(messages.length() - 1)?.opt("content") ?: return ""
        if (content !is JSONArray) return content.toString()
        return (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optString("text") }.joinToString("\n")
    }

    private fun answer(message: String): String {
        val question = message.substringAfterLast("Question: ")
        val words = Regex("[\\p{L}\\p{N}]+").findAll(question.lowercase()).map { it.value }.filter { it.length >= 4 }.toSet()
        val docs = Regex("<document id=\"([^\"]*)\" title=\"([^\"]*)\"[^>]*>(.*?)</document>", RegexOption.DOT_MATCHES_ALL)
            .findAll(message).map { it.groupValues }.toList()
        val hits = docs.filter { (_, _, title, body) -> words.any { it in title.lowercase() || it in body.lowercase() } }
        val answer = if (hits.isEmpty()) "I couldn't find that in these documents."
            else hits.joinToString("\n") { (_, _, title, body) ->
                "$title: " + (body.lines().firstOrNull { l -> words.any { it in l.lowercase() } }?.trim() ?: "")
            }
        return JSONObject().put("answer", answer).put("source_ids", JSONArray(hits.map { it[1] }))
            .put("found", hits.isNotEmpty()).toString()
    }
}
