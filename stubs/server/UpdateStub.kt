/*
 * Stand-in for the update server (BuildConfig.UPDATE_URL), which Updater asks for the newest
 * version and then downloads its package from. It serves:
 *   GET /android/latest.json           → { "versionCode", "versionName", "apk": "/android/fenrilin-<name>.apk" }
 *   GET /android/fenrilin-<name>.apk   → the package bytes of that version (404 for any other)
 * Tests set [versionCode]/[versionName] to an older or newer version than the app's. The start
 * command may set them with the system property "stubs.update.version" as "<code>:<name>".
 */
package stubs

import org.json.JSONObject

class UpdateStub {
    val server = StubServer()
    val url: String get() = server.url

    /** The newest version this server offers; by default the app's own (29, "2.18"). */
    @Volatile var versionCode: Int = 29
    @Volatile var versionName: String = "2.18"

    /** The package of the offered version: stand-in bytes naming it, not a real APK. */
    fun apk(): ByteArray = "fenrilin $versionName ($versionCode) package".toByteArray()

    fun start(): UpdateStub {
        System.getProperty("stubs.update.version")?.split(':', limit = 2)?.let { parts ->
            versionCode = parts[0].toInt()
            versionName = parts.getOrElse(1) { parts[0] }
        }
        server.route("GET", "/android/latest.json") { call ->
            call.reply(200, JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("apk", "/android/fenrilin-$versionName.apk"))
        }
        server.route("GET", "/android/fenrilin-(.+)\\.apk") { call ->
            if (call.groups[0] == versionName) call.reply(200, apk(), "application/vnd.android.package-archive")
            else call.reply(404, JSONObject().put("message", "no package ${call.groups[0]}"))
        }
        server.start()
        return this
    }
}
