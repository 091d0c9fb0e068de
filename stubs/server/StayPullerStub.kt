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

    /** When each file was last put, epoch ms (stamped by [files] itself). */
    val modified = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /** The pod's files: path -> bytes. */
    val files = object : java.util.concurrent.ConcurrentHashMap<String, ByteArray>() {
        override fun put(key: String, value: ByteArray): ByteArray? {
            modified[key] = System.currentTimeMillis()
            return super.put(key, value)
        }
    }
    /** The pod's collections by id, made on the web (StayPullerFiles.kt). */
    val collections = java.util.concurrent.ConcurrentHashMap<String, StubCollection>()
    /** Shares by me and with me (StayPullerShares.kt). */
    val shares = java.util.concurrent.CopyOnWriteArrayList<StubShare>()
    /** Device tokens this server has handed out. */
    val tokens = java.util.concurrent.CopyOnWriteArraySet<String>()
    /** The account's USB drives: id -> label (StayPullerRelays.kt). */
    val drives = java.util.concurrent.ConcurrentHashMap<String, String>()
    /** Sign-in codes handed out, by device code (StayPullerSignIns.kt). */
    val deviceCodes = java.util.concurrent.ConcurrentHashMap<String, StubDeviceCode>()
    /** The one account behind every token: email, plan, pod and bell notices (StayPullerPods.kt). */
    val account = StubAccount()
    /** Tidbits by id (StayPullerTidbits.kt). */
    val tidbits = java.util.concurrent.ConcurrentHashMap<String, StubTidbit>()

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
