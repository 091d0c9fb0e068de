/*
 * Stand-in (test and start-command support, not part of the app): a tiny HTTP server on 127.0.0.1
 * on which the stand-ins for the outside servers (StayPuller, GitHub, the update server, the
 * Anthropic API) hang their routes. Built on the JDK's own com.sun.net.httpserver.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** One request as a route sees it; `groups` are the path pattern's capture groups. */
class Call(private val ex: HttpExchange, val groups: List<String>) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let(::dec) to dec(p.substringAfter('=', "")) }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val text: String get() = String(body, Charsets.UTF_8)
    fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(text)
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    /** The token after "Bearer ", or null. */
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()

    fun reply(code: Int, bytes: ByteArray, type: String = "application/octet-stream") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }
    fun reply(code: Int, json: JSONObject) = reply(code, json.toString().toByteArray(), "application/json")
    fun reply(code: Int, json: JSONArray) = reply(code, json.toString().toByteArray(), "application/json")
    fun replyText(code: Int, text: String) = reply(code, text.toByteArray(), "text/plain; charset=utf-8")

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}

/** Routes are matched in the order they were added: method plus a regex over the whole raw path. */
class StubServer {
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Unit)
    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** Every request seen, as "METHOD /path", for tests that check what reached the server. */
    val seen = java.util.Collections.synchronizedList(mutableListOf<String>())

    fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun start(): StubServer {
        server.createContext("/") { ex ->
            val path = ex.requestURI.rawPath
            seen += "${ex.requestMethod} $path"
            val hit = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null else r.pattern.matchEntire(path)?.let { r to it }
            }
            try {
                if (hit == null) Call(ex, emptyList()).reply(404, JSONObject().put("message", "no route $path"))
                else hit.first.handler(Call(ex, hit.second.groupValues.drop(1)))
            } catch (e: Exception) {
                runCatching { Call(ex, emptyList()).reply(500, JSONObject().put("message", e.toString())) }
            }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
