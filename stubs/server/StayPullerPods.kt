/*
 * Stand-in for the StayPuller server: the account's pod, plan and bell (see StayPullerStub.kt).
 * The bell is worked out from the account: a pod that isn't connected and the notices marked for
 * attention come first; dated notices are the deadlines, late once their day has passed and
 * flagged within three days of it, five at a time with the rest counted as "more".
 */
package stubs

import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** A notice on the account: [date] null puts it under attention, otherwise it is a deadline. */
class StubNotice(val text: String, val date: LocalDate? = null, val href: String = "")

class StubAccount {
    @Volatile var email = "you@mail.example"
    @Volatile var plan = "free"
    /** The pod: provider "" until one is connected. */
    @Volatile var provider = "google_drive"
    @Volatile var place = "Google Drive"
    @Volatile var driveId = ""
    val notices = CopyOnWriteArrayList<StubNotice>()
}

internal fun StayPullerStub.podRoutes() {
    server.route("GET", "/api/v1/pod") { call ->
        if (!authorized(call)) return@route
        call.reply(200, JSONObject().put("email", account.email).put("provider", account.provider)
            .put("place", account.place).put("drive_id", account.driveId))
    }
    server.route("GET", "/api/v1/plan") { call ->
        if (!authorized(call)) return@route
        call.reply(200, JSONObject().put("plan", account.plan))
    }
    server.route("GET", "/api/v1/notifications") { call ->
        if (!authorized(call)) return@route
        val today = LocalDate.now()
        val attention = JSONArray()
        if (account.provider.isEmpty()) {
            attention.put(JSONObject().put("text", "Connect a place for your Storage Pod").put("meta", "Nothing is stored yet")
                .put("href", "/connections").put("late", false).put("level", "warn"))
        }
        account.notices.filter { it.date == null }.forEach {
            attention.put(JSONObject().put("text", it.text).put("meta", "").put("href", it.href).put("late", false).put("level", "info"))
        }
        val dated = account.notices.filter { it.date != null }.sortedBy { it.date }
        val reminders = JSONArray()
        var flagged = 0
        dated.take(5).forEach {
            val late = it.date!!.isBefore(today)
            val warn = !late && !it.date.isAfter(today.plusDays(3))
            if (late || warn) flagged++
            reminders.put(JSONObject().put("text", it.text).put("meta", "Due ${it.date}").put("href", it.href)
                .put("late", late).put("level", if (warn) "warn" else "info"))
        }
        call.reply(200, JSONObject().put("attention", attention).put("reminders", reminders)
            .put("count", attention.length() + flagged).put("more", (dated.size - 5).coerceAtLeast(0)))
    }
}
