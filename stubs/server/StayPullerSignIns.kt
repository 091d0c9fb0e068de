/*
 * Stand-in for the StayPuller server: the device-code sign-in (see StayPullerStub.kt). A code is
 * approved on the poll after the first one, as if its user had approved it in the browser, unless
 * it was marked denied; approval hands out a device token. Revoke forgets the caller's token.
 */
package stubs

import java.util.UUID
import org.json.JSONObject

/** One sign-in code: who asked, how often it was polled, and whether its user turned it down. */
class StubDeviceCode(val deviceName: String, val userCode: String, val expiresAtMs: Long) {
    @Volatile var polls = 0
    @Volatile var denied = false
}

internal fun StayPullerStub.signInRoutes() {
    server.route("POST", "/api/v1/device/code") { call ->
        val name = call.json().optString("device_name").ifEmpty { "Phone" }
        val code = UUID.randomUUID().toString()
        val user = code.filter { it.isLetterOrDigit() }.take(8).uppercase().chunked(4).joinToString("-")
        deviceCodes[code] = StubDeviceCode(name, user, System.currentTimeMillis() + 600_000)
        call.reply(200, JSONObject().put("device_code", code).put("user_code", user)
            .put("verification_uri", "$url/device")
            .put("verification_uri_complete", "$url/device?user_code=$user")
            .put("interval", 1).put("expires_in", 600))
    }
    server.route("POST", "/api/v1/device/token") { call ->
        val code = call.json().optString("device_code")
        val d = deviceCodes[code]
        val error = when {
            d == null || System.currentTimeMillis() > d.expiresAtMs -> "expired_token"
            d.denied -> "access_denied"
            ++d.polls < 2 -> "authorization_pending"
            else -> null
        }
        if (error != null) return@route call.reply(400, JSONObject().put("error", error))
        deviceCodes.remove(code)
        val token = "dev-" + UUID.randomUUID()
        tokens += token
        call.reply(200, JSONObject().put("device_token", token))
    }
    server.route("POST", "/api/v1/device/revoke") { call ->
        if (!authorized(call)) return@route
        tokens.remove(call.bearer)
        call.reply(200, JSONObject().put("ok", true))
    }
}
