/*
 * Reminder holds a dated item tied to a scan, builds relative and absolute date labels for
 * display, and round-trips itself through JSONObject. toJson writes absent optional fields as
 * empty strings, and fromJson turns empty strings back into null. fromJson returns null rather
 * than throwing when a required key is missing or a date or time fails to parse. The notified set
 * is stored as a JSON array of ints.
 */
package app.fenrilin.android

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * One "remind me about this": a date tied to a scanned document, optionally with a time.
 */
data class Reminder(
    val id: String,
    val scanId: String,
    val scanTitle: String,
    val date: LocalDate,
    val time: LocalTime?,
    val kind: String,
    val description: String,
    val done: Boolean = false,
    val notified: Set<Int> = emptySet(), // values already notified for this reminder
    val payment: String? = null,         // optional payment text
    val scanPath: String? = null,        // file of its source scan
) {

    /** Whole days from [today] to the reminder date — negative once it's passed. */
    fun daysUntil(today: LocalDate = LocalDate.now()): Long = ChronoUnit.DAYS.between(today, date)

    /**
     * Exact-day cases are checked first. Then 14 to 60 days use integer weeks, so 20 days gives
     * "In 2 weeks". Anything from -2 down reads as days ago, and only past 60 days does it fall to
     * months, so 90 gives "In 3 months".
     */
    fun whenLabel(today: LocalDate = LocalDate.now()): String {
        val d = daysUntil(today)
        return when {
            d == 0L -> "Today"
            d == 1L -> "Tomorrow"
            d == -1L -> "Yesterday"
            d in 2..13 -> "In $d days"
            d in 14..60 -> "In ${d / 7} weeks"
            d in Long.MIN_VALUE..-2 -> "${-d} days ago"
            else -> "In ${d / 30} months"
        }
    }

    fun dateLabel(): String {
        // The year is left out only when the date falls in the current year, read from the clock
        // and not from a parameter.
        val pattern = if (date.year == LocalDate.now().year) "EEE, MMM d" else "EEE, MMM d, yyyy"
        val text = date.format(DateTimeFormatter.ofPattern(pattern))
        // The time uses the default locale's short style.
        return if (time != null) "$text, ${time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))}" else text
    }

    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("scanId", scanId)
            .put("scanTitle", scanTitle)
            .put("date", date.toString())
            .put("time", time?.toString() ?: "")
            .put("kind", kind)
            .put("description", description)
            .put("done", done)
            .put("notified", JSONArray(notified.toList()))
            .put("payment", payment ?: "")
            .put("scanPath", scanPath ?: "")

    companion object {
        // runCatching turns any missing key or parse exception into null, so callers must skip
        // null results.
        fun fromJson(o: JSONObject): Reminder? = runCatching {
            Reminder(
                id = o.getString("id"),
                scanId = o.getString("scanId"),
                scanTitle = o.optString("scanTitle"),
                date = LocalDate.parse(o.getString("date")),
                time = o.optString("time").takeIf { it.isNotEmpty() }?.let { LocalTime.parse(it) },
                kind = o.optString("kind", "other"),
                description = o.getString("description"),
                done = o.optBoolean("done"),
                notified = o.optJSONArray("notified")?.let { arr -> (0 until arr.length()).map { arr.getInt(it) }.toSet() } ?: emptySet(),
                payment = o.optString("payment").takeIf { it.isNotEmpty() },
                scanPath = o.optString("scanPath").takeIf { it.isNotEmpty() },
            )
        }.getOrNull()
    }
}
