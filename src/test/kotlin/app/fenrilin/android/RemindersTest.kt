/*
 * Checks reminders made from a scan's key dates under Robolectric. Reminders.setForScan creates
 * them, and the tests follow them into the Reminders screen, the periodic "reminders" worker's
 * notifications, the Done button, and the board file at RemindersSync.PATH in Stands.stayPuller.
 * Notifications depend on the time of day, so clockAt moves the JVM's default TimeZone. tearDown
 * puts back the zone saved when the test object was made. The board test runs ReminderWorker
 * directly through TestListenableWorkerBuilder rather than through WorkManager.
 */
package app.fenrilin.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J10: reminders from a scan's key dates — the list, the worker's notifications, marking done, the web-board sync. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read once, before any test moves the clock, so tearDown can restore it.
     */
    private val zone: TimeZone = TimeZone.getDefault()
    /**
     * A getter that makes a new Store on each use.
     */
    private val store get() = Store(ctx)

    @Before
    fun setUp() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // A fixed token is enough here; adding it again to the tokens set in later tests changes
        // nothing.
        val token = "device-reminders"
        Stands.stayPuller.tokens += token
        store.setStayPuller(Stands.stayPuller.url, token)
        store.setPod("google_drive", "My Drive", "")
        // Without this grant the worker's notifications could not be posted, and the notification
        // checks would see none.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Drops any board file an earlier test left, so only workerSyncsTheBoardWithThePod's own
        // board is read.
        Stands.stayPuller.files.remove(RemindersSync.PATH)
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** Moves the phone's clock to a zone where it now reads about [hour]:00, on the UTC date. */
    private fun clockAt(hour: Int) {
        // The offset is the target hour minus the current UTC time of day, truncated to whole
        // minutes. For example, with hour 12 at UTC 09:30:00, 43200 − 34200 gives 9000 seconds, so
        // the zone is +02:30 and local time is 12:00. Leftover seconds are dropped by the integer
        // division, which is why the time is only about hour:00.
        val offset = (hour * 3600 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay()) / 60 * 60
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset)))
    }

    /** Runs the periodic "reminders" work that Work.scheduleChecks queued. */
    private fun runReminderWork() {
        // single throws unless exactly one "reminders" work is queued. setPeriodDelayMet then lets
        // it run, and it runs at once on the synchronous executor.
        val info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("reminders").get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setPeriodDelayMet(info.id)
    }

    /**
     * Keeps titled notifications of the REMINDERS group and leaves out the group's summary
     * notification, so each reminder counts once.
     */
    private fun reminderNotices(): List<Notification> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { !it.extras.getString(Notification.EXTRA_TITLE).isNullOrEmpty() && it.group == "app.fenrilin.android.REMINDERS" && (it.flags and Notification.FLAG_GROUP_SUMMARY) == 0 }

    @Test
    fun reminderFromScanIsListedNotifiedAndMarkedDone() {
        // Before 08:00 or after 21:00, on the same date as the noon below.
        clockAt(if (LocalTime.now(ZoneOffset.UTC).hour < 20) 3 else 22)
        // LocalDate.now() is read after the clock move, so "tomorrow" is in the shifted zone.
        val due = LocalDate.now().plusDays(1)
        Reminders.setForScan(ctx, "scan-1", "Water bill", listOf(KeyDate(due, null, "due", "Pay the water bill")))
        val r = Reminders.upcoming(ctx).single()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.screen = Screen.Reminders }
            compose.onNodeWithText("Pay the water bill").assertExists()
            // dateLabel is the reminder's own formatting of its date, joined to "Tomorrow" with a
            // middle dot.
            compose.onNodeWithText("Tomorrow \u00b7 ${r.dateLabel()}").assertExists()

            // Outside the 08:00–21:00 window nothing buzzes, and nothing is spent.
            runReminderWork()
            assertTrue(reminderNotices().isEmpty())
            // Moves to noon on the same date and runs the same periodic work again. This time the
            // notification must appear.
            clockAt(12)
            runReminderWork()
            val notice = reminderNotices().single()
            assertEquals("Pay the water bill \u00b7 Tomorrow", notice.extras.getString(Notification.EXTRA_TITLE))
            // Tapping it opens the app on that reminder.
            assertEquals(r.id, shadowOf(notice.contentIntent).savedIntent.getStringExtra("reminderId"))

            compose.onNodeWithText("Done").performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("Pay the water bill").assertCountEquals(0)
            // Done removes the reminder from the list, but Reminders.all still holds it, flagged
            // done.
            assertTrue(Reminders.all(ctx).single().done)
        }
    }

    @Test
    fun notificationOpensItsReminderInASheet() {
        Reminders.setForScan(ctx, "scan-2", "Lease", listOf(KeyDate(LocalDate.now().plusDays(3), null, "renews", "Renew the lease")))
        val id = Reminders.upcoming(ctx).single().id
        val tap = android.content.Intent(ctx, MainActivity::class.java)
            .setAction(MainActivity.ACTION_REMINDER).putExtra(MainActivity.EXTRA_REMINDER, id)
        // Left open: closing the scenario while the reminder's sheet shows waits for ever under Robolectric.
        ActivityScenario.launch<MainActivity>(tap).let {
            compose.waitForIdle()
            // The intent's reminder id is enough to open that reminder's sheet, whose buttons
            // include "Add to calendar".
            compose.onNodeWithText("Add to calendar").assertExists()
            compose.onNodeWithText("Done").performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("Renew the lease").assertCountEquals(0)
        }
    }

    @Test
    fun workerSyncsTheBoardWithThePod() {
        val day = LocalDate.now()
        Reminders.setForScan(ctx, "scan-3", "Insurance", listOf(
            KeyDate(day.plusDays(10), null, "due", "Insurance payment"), KeyDate(day.plusDays(20), null, "due", "Car tax")))
        val paid = Reminders.all(ctx).first { it.description == "Insurance payment" }
        // On the web board: the payment is ticked off and a reminder of its own is added.
        Stands.stayPuller.files[RemindersSync.PATH] = JSONObject()
            .put("done", JSONObject().put(RemindersSync.key(paid), 1L))
            .put("custom", JSONArray().put(JSONObject().put("id", "w1").put("date", day.plusDays(5).toString()).put("text", "Call the bank")))
            .toString().toByteArray()

        // doWork is a suspend function, so runBlocking waits for the whole sync before the checks.
        runBlocking { TestListenableWorkerBuilder<ReminderWorker>(ctx).build().doWork() }

        // After the sync, the board's custom reminder is upcoming and the paid one is not. They
        // are ordered by date: day 5, then day 20.
        assertEquals(listOf("Call the bank", "Car tax"), Reminders.upcoming(ctx).map { it.description })
        val board = JSONObject(String(Stands.stayPuller.files.getValue(RemindersSync.PATH)))
        val phone = board.getJSONArray("phone")
        // The board's "phone" array lists only the phone's own reminders still open. It leaves out
        // the custom one and the one ticked off.
        assertEquals(listOf("Car tax"), (0 until phone.length()).map { phone.getJSONObject(it).getString("text") })
    }
}
