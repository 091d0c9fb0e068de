package app.fenrilin.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CalendarContract
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Reminders pulled out of the scans' key dates. They are stored locally,
 * regenerated from scans, and pushed as notifications when due.
 */
object Reminders {
    private const val GROUP = "app.fenrilin.android.REMINDERS"
    private const val CHANNEL = "reminders"

    // Show recent/active reminders (last week + all upcoming), not just today's.
    const val SHOW_PAST_DAYS = 7L
    // Concurrent callers and the worker read-modify-write this list; without one
    // critical section, adds/removes/status overwrite each other.
    private val lock = Any()
    // No reminder buzzes outside this window, whenever the worker runs.
    private val QUIET_BEFORE = LocalTime.of(8, 0)
    private val QUIET_AFTER = LocalTime.of(21, 0)

    fun all(ctx: Context): List<Reminder> {
        val arr = JSONArray(Store(ctx).prefs.getString("reminders", "[]"))
        // Entries that fail to parse are skipped rather than failing the whole list.
        return (0 until arr.length()).mapNotNull { Reminder.fromJson(arr.getJSONObject(it)) }
            .sortedWith(compareBy({ it.date }, { it.time }))
    }

    /** Not-done reminders from the last SHOW_PAST_DAYS days onward, for the home screen. */
    fun upcoming(ctx: Context): List<Reminder> {
        val today = LocalDate.now()
        // The cutoff is inclusive, so a reminder exactly SHOW_PAST_DAYS days old still shows.
        return all(ctx).filter { !it.done && it.daysUntil(today) >= -SHOW_PAST_DAYS }
    }

    /** A single reminder by id (for a notification tap). */
    fun find(ctx: Context, id: String): Reminder? = all(ctx).firstOrNull { it.id == id }

    private fun save(ctx: Context, reminders: List<Reminder>) {
        val today = LocalDate.now()
        // Prune long-ended ones so the list doesn't grow forever.
        val kept = reminders.filter { it.daysUntil(today) > -90L }
        Store(ctx).prefs.edit().putString("reminders", JSONArray().apply { kept.forEach { put(it.toJson()) } }.toString()).apply()
    }

    /**
     * Replaces the reminders for one scan with the dates parsed from that scan. A
     * reminder with the same date and description keeps its id, done status and
     * notified stages.
     */
    fun setForScan(ctx: Context, scanId: String, scanTitle: String, dates: List<KeyDate>, payment: String? = null) = synchronized(lock) {
        val existing = all(ctx)
        // Matching is by date plus lowercased description, so a rescan that only changes letter
        // case keeps the reminder's id and done state. Two key dates sharing both values collapse
        // into the later one in this map.
        val old = existing.filter { it.scanId == scanId }.associateBy { it.date to it.description.lowercase() }
        val fresh = dates.map { k ->
            val prev = old[k.date to k.description.lowercase()]
            Reminder(
                id = prev?.id ?: "$scanId-${k.date}-${k.description.hashCode()}",
                scanId = scanId, scanTitle = scanTitle,
                date = k.date, time = k.time, kind = k.kind, description = k.description,
                done = prev?.done ?: false, notified = prev?.notified ?: emptySet(),
                payment = payment,
                // Prefer the scan's current file path, else keep the one already stored.
                scanPath = Store(ctx).scan(scanId)?.path ?: prev?.scanPath,
            )
        }
        // This drops every old reminder of the scan before adding the fresh ones, so a date
        // missing from the new parse loses its reminder. An empty list clears the scan's
        // reminders.
        save(ctx, existing.filter { it.scanId != scanId } + fresh)
    }

    /** Marks a reminder done. */
    fun markDone(ctx: Context, id: String) = update(ctx, id) { it.copy(done = true) }

    /**
     * Remembers where the scan's PDF sits inside Storage Pod, so the reminder
     * links back to the document. Nothing is saved when the path is unchanged.
     */
    fun setScanPath(ctx: Context, scanId: String, path: String) = synchronized(lock) {
        val list = all(ctx)
        // Returns early when every reminder of this scan already has this path, including when the
        // scan has no reminders at all.
        if (list.none { it.scanId == scanId && it.scanPath != path }) return@synchronized
        save(ctx, list.map { if (it.scanId == scanId) it.copy(scanPath = path) else it })
    }

    /** The user renamed the scan: follow the title into its reminders. */
    fun renameScan(ctx: Context, scanId: String, title: String) = synchronized(lock) {
        save(ctx, all(ctx).map { if (it.scanId == scanId) it.copy(scanTitle = title) else it })
    }

    private fun update(ctx: Context, id: String, change: (Reminder) -> Reminder) = synchronized(lock) {
        save(ctx, all(ctx).map { if (it.id == id) change(it) else it })
    }

    /** Replaces the whole list under the lock (used by the web-board sync). */
    fun mutate(ctx: Context, change: (List<Reminder>) -> List<Reminder>) = synchronized(lock) {
        save(ctx, change(all(ctx)))
    }

    /** Pushes a notification for every reminder stage that is now due and not yet notified. */
    fun notifyDue(ctx: Context) {
        if (!Store(ctx).reminderNotifications) return
        // Nothing buzzes in the small hours, whenever this runs.
        val nowClock = LocalTime.now()
        if (nowClock.isBefore(QUIET_BEFORE) || nowClock.isAfter(QUIET_AFTER)) return
        // The user declined notifications: don't buzz, and don't mark the reminder
        // delivered either, so turning the permission on later can still reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val today = LocalDate.now()
        // The quiet-hours and permission checks run before taking the lock, so a skipped run never
        // touches the stored list.
        synchronized(lock) {
            val reminders = all(ctx)
            val updated = reminders.map { r ->
                if (r.done) return@map r
                val days = r.daysUntil(today)
                if (days < 0) return@map r
                // Stages are days ahead of the date: 0 = the day, 1 = the day before,
                // 3 = soon. Long-lead dates (expiry, renewal) also get a week's warning.
                val stages = if (r.kind == "expires" || r.kind == "renews") listOf(0, 1, 3, 7) else listOf(0, 1, 3)
                // Stages are scanned ascending, so the smallest stage that still covers the gap
                // wins. For example, 2 days out on an expiry gives 3, and 5 days out gives 7. A
                // date further out than the last stage gets no notification yet.
                val due = stages.firstOrNull { days <= it } ?: return@map r
                // Stages are marked downward from the one posted, so any marked stage at or below
                // this one means it, or something closer to the date, was already sent. Only a
                // strictly earlier stage can still fire.
                if (r.notified.any { it <= due }) return@map r  // already notified at or after this stage
                post(ctx, r, today)
                // Mark this stage and any earlier ones we skipped (e.g. it was due
                // while the app was closed), so we don't notify them later.
                r.copy(notified = r.notified + stages.filter { it >= due })
            }
            // Saving only on change avoids rewriting the list, and re-pruning it, on every worker
            // run with nothing due.
            if (updated != reminders) save(ctx, updated)
        }
    }

    private fun post(ctx: Context, r: Reminder, today: LocalDate) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is a no-op, so calling this on every post keeps
        // the channel present without tracking whether it was made.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_REMINDER).putExtra(MainActivity.EXTRA_REMINDER, r.id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the reminder's id hash, so each reminder keeps its own PendingIntent
        // and extras. With one shared code, FLAG_UPDATE_CURRENT would overwrite the reminderId of
        // earlier notifications.
        val pi = PendingIntent.getActivity(ctx, r.id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_scan)
            .setContentTitle("${r.description} · ${r.whenLabel(today).lowercase().replaceFirstChar { it.uppercase() }}")
            .setContentText("${r.dateLabel()} · from \"${r.scanTitle}\"")
            .setContentIntent(pi).setAutoCancel(true)
            .setGroup(GROUP)
            .build()
        // Tagging with "reminder" plus the id hash means a later stage for the same reminder
        // replaces its earlier notification instead of stacking. A failure to post is swallowed,
        // yet the stage is still marked notified.
        runCatching { NotificationManagerCompat.from(ctx).notify("reminder", r.id.hashCode(), notification) }
        postSummary(ctx)
    }

    /**
     * One summary notification for the group, so several reminders arriving at once
     * collapse into a single entry in the shade instead of a stack.
     */
    private fun postSummary(ctx: Context) {
        val intent = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_REMINDER)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(ctx, GROUP.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val summary = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_scan)
            .setContentTitle("Coming up")
            .setContentIntent(pi).setAutoCancel(true)
            .setGroup(GROUP).setGroupSummary(true)
            .build()
        // The fixed tag and id keep a single summary, which is replaced on each post.
        runCatching { NotificationManagerCompat.from(ctx).notify("reminder-summary", 0, summary) }
    }

    fun schedule(ctx: Context) {
        // Check for due reminders every 2 hours.
        val req = PeriodicWorkRequest.Builder(ReminderWorker::class.java, 2, TimeUnit.HOURS).build()
        // KEEP leaves an already enqueued chain as it is, so calling this at every start does not
        // reset the 2-hour period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("reminders", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * Intent to create the reminder in Android Calendar. With no exact time it
     * becomes an all-day event (the date is the only fact we have); title,
     * description and time are prefilled, and the user confirms in their own
     * app. [scanPath] names the scan's PDF inside Storage Pod (or null): the
     * description links back to the document.
     */
    fun calendarIntent(r: Reminder, scanPath: String?): Intent {
        val zone = ZoneId.systemDefault()
        // With no time set, the event starts at local midnight of the date in the device's current
        // zone.
        val start = (r.time?.let { LocalDateTime.of(r.date, it) } ?: r.date.atStartOfDay()).atZone(zone)
        // Timed events get a nominal hour: calendars want an end, nobody has told us one.
        val end = if (r.time != null) start.plusHours(1) else start.plusDays(1)
        return Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, r.description)
            .putExtra(CalendarContract.Events.DESCRIPTION,
                "From the scan \"${r.scanTitle}\"" +
                    (scanPath?.let { " (Storage Pod/$it)" } ?: ""))
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, r.time == null)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.toInstant().toEpochMilli())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.toInstant().toEpochMilli())
    }
}
