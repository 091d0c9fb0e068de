/*
 * Stand-in for the StayPuller server (/api/v1/..., Bearer device token). It keeps its state in
 * memory and does the real work: it stores the files it is given, lists them, shares them. Its
 * sign-in approval, its answers to questions and its reading of scans are plain stand-ins.
 * Each area of the API sits in its own file as an extension that install() calls.
 */
package stubs

import java.security.MessageDigest

class StayPullerStub {
    val server = StubServer()
    val url: String get() = server.url

    /** The pod's files: path -> bytes. */
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    /** Device tokens this server has handed out. */
    val tokens = java.util.concurrent.CopyOnWriteArraySet<String>()

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Replies 401 and gives false unless the call carries a token this server handed out. */
    fun authorized(call: Call): Boolean {
        if (call.bearer in tokens) return true
        call.reply(401, org.json.JSONObject().put("message", "unknown device"))
        return false
    }

    fun start(): StayPullerStub {
        signInRoutes()
        podRoutes()
        relayRoutes()
        fileRoutes()
        shareRoutes()
        tidbitRoutes()
        askRoutes()
        scanRoutes()
        server.start()
        return this
    }
}
