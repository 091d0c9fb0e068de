/*
 * The app's saved state, kept in one SharedPreferences file (`prefs`): the StayPuller server and
 * device token with a sign-in still pending, the legacy GitHub token and owner, the pod
 * ("podProvider", "podPlace", "driveId") and the account email, the scans with their notes, the
 * settings, the watched folders, the upload state and the activity log. Lists are JSON arrays
 * under one key each. Every write goes through prefs, so the activity's listener redraws the
 * screens that read them. The pod's Storage is Store.storage() in StoreStorage.kt.
 */
package app.fenrilin.android

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Store(ctx: Context) {
    private companion object {
        /** Guards the read-modify-write of the JSON lists across Store instances. */
        val lock = Any()
        const val LOG_KEEP = 200
    }

    val ctx: Context = ctx.applicationContext

    val prefs: SharedPreferences = this.ctx.getSharedPreferences("fenrilin", Context.MODE_PRIVATE)

    private fun edit(change: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(change).apply()

    private fun array(key: String) = JSONArray(prefs.getString(key, null) ?: "[]")

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull(::optJSONObject)

    // ── StayPuller ────────────────────────────────────────────────────────

    val stayPullerServer: String?
        get() = prefs.getString("stayPullerServer", null)

    fun stayPullerToken(): String? = prefs.getString("stayPullerToken", null)

    /** Signed in to a StayPuller account (its pod may not be connected yet). */
    fun usingStayPuller(): Boolean = stayPullerServer != null && stayPullerToken() != null

    /** Has a pod to work with: StayPuller's, or the legacy GitHub account. */
    fun connected(): Boolean = if (usingStayPuller()) podProvider != null else token() != null

    /** Saves the grant; the sign-in that asked for it is over, so its code is dropped. */
    fun setStayPuller(server: String, token: String) = edit {
        putString("stayPullerServer", server).putString("stayPullerToken", token).remove("pendingSignIn")
    }

    /** Forgets the grant, the pod and the account it showed. */
    fun clearStayPuller() = edit {
        remove("stayPullerServer").remove("stayPullerToken").remove("pendingSignIn")
        remove("podProvider").remove("podPlace").remove("driveId").remove("email")
    }

    /** The device code a sign-in is waiting on, kept so it survives the trip to the browser. */
    var pendingSignIn: StayPuller.DeviceCode?
        get() = prefs.getString("pendingSignIn", null)?.let {
            val o = JSONObject(it)
            StayPuller.DeviceCode(o.getString("deviceCode"), o.optString("userCode"), o.optString("completeUrl"),
                o.optInt("intervalSec", 5), o.optLong("expiresAtMs"))
        }
        set(code) = edit {
            if (code == null) remove("pendingSignIn")
            else putString("pendingSignIn", JSONObject().put("deviceCode", code.deviceCode).put("userCode", code.userCode)
                .put("completeUrl", code.completeUrl).put("intervalSec", code.intervalSec)
                .put("expiresAtMs", code.expiresAtMs).toString())
        }

    // ── Legacy GitHub account ─────────────────────────────────────────────

    fun token(): String? = prefs.getString("token", null)

    val owner: String?
        get() = prefs.getString("owner", null)

    fun setAccount(token: String, owner: String) = edit { putString("token", token).putString("owner", owner) }

    fun clearLegacyToken() = edit { remove("token") }

    fun clearAccount() = edit { remove("token").remove("owner") }

    // ── Pod ───────────────────────────────────────────────────────────────

    fun setPod(provider: String, place: String, driveId: String) = edit {
        putString("podProvider", provider).putString("podPlace", place)
        if (driveId.isEmpty()) remove("driveId") else putString("driveId", driveId)
    }

    val podProvider: String?
        get() = prefs.getString("podProvider", null)

    val driveId: String?
        get() = prefs.getString("driveId", null)

    var email: String
        get() = prefs.getString("email", null) ?: ""
        set(v) = edit { putString("email", v) }

    // ── Scans ─────────────────────────────────────────────────────────────

    private fun ScanRecord.toJson() = JSONObject().put("id", id).put("name", name).put("time", time)
        .put("pages", pages).put("thumb", thumb).put("file", file).put("path", path).put("claude", claude)
        .put("docType", docType).put("contact", contact).put("contactHandled", contactHandled)
        .put("autoNamed", autoNamed).put("title", title).put("payment", payment)

    private fun scanOf(o: JSONObject) = ScanRecord(
        id = o.getString("id"), name = o.optString("name"), time = o.optLong("time"), pages = o.optInt("pages"),
        thumb = o.optString("thumb"), file = o.optString("file"), path = o.optString("path").ifEmpty { null },
        claude = o.optString("claude"), docType = o.optString("docType"),
        contact = o.optString("contact").ifEmpty { null }, contactHandled = o.optBoolean("contactHandled"),
        autoNamed = o.optBoolean("autoNamed"), title = o.optString("title"),
        payment = o.optString("payment").ifEmpty { null },
    )

    private fun saveScans(list: List<ScanRecord>) =
        edit { putString("scans", JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()) }

    /** Every scan, newest first. */
    fun scans(): List<ScanRecord> = array("scans").objects().map(::scanOf)

    fun scan(id: String): ScanRecord? = scans().firstOrNull { it.id == id }

    fun addScan(record: ScanRecord) = synchronized(lock) { saveScans(listOf(record) + scans().filter { it.id != record.id }) }

    fun updateScan(id: String, change: (ScanRecord) -> ScanRecord) =
        synchronized(lock) { saveScans(scans().map { if (it.id == id) change(it) else it }) }

    fun addNote(scanId: String, text: String) = synchronized(lock) {
        val all = JSONObject(prefs.getString("notes", null) ?: "{}")
        val list = all.optJSONArray(scanId) ?: JSONArray()
        list.put(JSONObject().put("time", Instant.now().toEpochMilli()).put("text", text))
        edit { putString("notes", all.put(scanId, list).toString()) }
    }

    fun notes(scanId: String): List<ScanNote> =
        (JSONObject(prefs.getString("notes", null) ?: "{}").optJSONArray(scanId) ?: JSONArray()).objects()
            .map { ScanNote(Instant.ofEpochMilli(it.optLong("time")), it.optString("text")) }

    // ── Settings ──────────────────────────────────────────────────────────

    /** Give a scan the title its reading finds. */
    var renameScans: Boolean
        get() = prefs.getBoolean("renameScans", true)
        set(on) = edit { putBoolean("renameScans", on) }

    /** Have StayPuller read new scans. */
    var claudeEnabled: Boolean
        get() = prefs.getBoolean("claudeEnabled", true)
        set(on) = edit { putBoolean("claudeEnabled", on) }

    /** Scans are read when reading is on and there is a StayPuller account to read them. */
    fun claudeActive(): Boolean = claudeEnabled && usingStayPuller()

    fun setClaudeKey(key: String) = edit { putString("claudeKey", key) }

    val reminderNotifications: Boolean
        get() = prefs.getBoolean("reminderNotifications", true)

    fun setReminderNotifications(on: Boolean) = edit { putBoolean("reminderNotifications", on) }

    val wifiOnly: Boolean
        get() = prefs.getBoolean("wifiOnly", false)

    fun setWifiOnly(on: Boolean) = edit { putBoolean("wifiOnly", on) }

    val autoUpdate: Boolean
        get() = prefs.getBoolean("autoUpdate", true)

    /** Why the last update check or install failed, shown until one succeeds. */
    var updateProblem: String?
        get() = prefs.getString("updateProblem", null)
        set(v) = edit { if (v == null) remove("updateProblem") else putString("updateProblem", v) }

    // ── Watched folders ───────────────────────────────────────────────────

    fun folders(): List<WatchedFolder> = array("folders").objects()
        .map { WatchedFolder(it.optString("path"), it.optString("name"), it.optString("dest")) }

    fun saveFolders(list: List<WatchedFolder>) = edit {
        putString("folders", JSONArray().apply {
            list.forEach { put(JSONObject().put("path", it.path).put("name", it.name).put("dest", it.dest)) }
        }.toString())
    }

    // ── Uploads and saving ────────────────────────────────────────────────

    val queueCount: Int
        get() = prefs.getInt("queueCount", 0)

    fun setQueueCount(n: Int) = edit { putInt("queueCount", n) }

    val lastError: String?
        get() = prefs.getString("lastError", null)

    fun setLastError(e: String?) = edit { if (e == null) remove("lastError") else putString("lastError", e) }

    /** The pod folder Conversate exports were last saved to. */
    val conversateFolder: String
        get() = prefs.getString("conversateFolder", null) ?: Sharing.CONVERSATE_FOLDER

    fun setConversateFolder(folder: String) = edit { putString("conversateFolder", folder) }

    /** The pod folder other shared-in files were last saved to. */
    val saveFolder: String
        get() = prefs.getString("saveFolder", null) ?: Sharing.SAVE_FOLDER

    fun setSaveFolder(folder: String) = edit { putString("saveFolder", folder) }

    /** Adds a line to the activity log, which keeps the latest [LOG_KEEP]. */
    fun log(text: String) = synchronized(lock) {
        val kept = array("log").objects().map { LogEntry(it.optLong("time"), it.optString("text")) }
            .takeLast(LOG_KEEP - 1) + LogEntry(System.currentTimeMillis(), text)
        edit { putString("log", JSONArray().apply { kept.forEach { put(JSONObject().put("time", it.time).put("text", it.text)) } }.toString()) }
    }
}
