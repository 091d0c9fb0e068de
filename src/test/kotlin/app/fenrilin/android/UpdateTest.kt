/*
 * Tests the app's self-update against Stands.update: a manual check from the activity, the
 * background update-check work, and the broadcasts the package installer sends when a session
 * ends. Each test first sets the offered version with offer. It then either calls checkForUpdate
 * on the activity, polling checkingForUpdate and message until the check ends, or meets the
 * constraints of the update-check work. Installer results are delivered by hand through report,
 * which finds the broadcast PendingIntent the app made for the session and sends a status intent
 * to it.
 */
package app.fenrilin.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: the update check from Settings, the update worker and the install result receiver, against the update stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        Stands.start()
        // A synchronous WorkManager, so work that the test driver releases runs on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun offer(code: Int, name: String) {
        // Stands.update is shared, so each test sets both fields it depends on.
        Stands.update.versionCode = code
        Stands.update.versionName = name
    }

    /** Presses the check (Settings' checkForUpdate) and waits for the message it ends with. */
    private fun checkForUpdate(sc: ActivityScenario<MainActivity>): String? {
        // message is cleared first, so an earlier message is not taken as this check's result.
        sc.onActivity { it.message = null; it.checkForUpdate() }
        var busy = true
        var message: String? = null
        // Up to 500 rounds of 10 ms, about 5 s of real time; the main looper runs each round so
        // the check's callbacks land.
        repeat(500) {
            if (!busy) return message
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            sc.onActivity { busy = it.checkingForUpdate; message = it.message }
        }
        throw AssertionError("the check never finished")
    }

    private fun sessions() = ctx.packageManager.packageInstaller.allSessions

    /** What the installer does when a session ends: fill the status into the session's PendingIntent. */
    private fun report(sessionId: Int, status: Intent) {
        // The session id serves as the request code. FLAG_NO_CREATE yields the existing
        // PendingIntent or null, so !! fails if the app registered none, and FLAG_MUTABLE lets
        // send fill in the status extras.
        PendingIntent.getBroadcast(ctx, sessionId, Intent(ctx, UpdateReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!.send(ctx, 0, status)
        // Runs the receiver, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionIsDownloadedInstalledAndItsSuccessHandled() {
        // One above the installed version code, so the offer counts as newer.
        offer(BuildConfig.VERSION_CODE + 1, "2.19")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            assertEquals("Updating to StayPuller 2.19\u2026", checkForUpdate(sc))
        }
        // The download requested the APK named after the version name.
        assertTrue("GET /android/fenrilin-2.19.apk" in Stands.update.server.seen)
        val session = sessions().single()
        // updateAvailable holds the offered version name until the install ends.
        assertEquals("2.19", Store(ctx).prefs.getString("updateAvailable", null))

        // After STATUS_SUCCESS, updateAvailable and updateProblem must both be null.
        report(session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertNull(Store(ctx).prefs.getString("updateAvailable", null))
        assertNull(Store(ctx).updateProblem)
    }

    @Test
    fun sameVersionSaysTheAppIsCurrent() {
        // Offers exactly the installed code and name.
        offer(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            assertEquals("StayPuller ${BuildConfig.VERSION_NAME} is the newest version.", checkForUpdate(sc))
        }
        // No install session is opened for the current version.
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun backgroundCheckNotifiesWhenTheInstallNeedsTheUser() {
        offer(BuildConfig.VERSION_CODE + 2, "2.20")
        // Every resume queues the background check; it runs once the network is up.
        ActivityScenario.launch(MainActivity::class.java).use { }
        val check = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("update-check").get().single()
        // Met by hand, because under the test driver the work would not run otherwise.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(check.id)
        // The worker does its network and file work on Dispatchers.IO.
        repeat(300) { if (sessions().isEmpty()) Thread.sleep(10) }
        val session = sessions().single()

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Clears earlier starts, so the check below sees only what the pending-user-action report
        // starts.
        shadowOf(ctx).clearNextStartedActivities()
        report(session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // With STATUS_PENDING_USER_ACTION, a notification appears on the updates channel, titled
        // with the offered version, and the confirm intent is not started directly.
        val notice = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "updates" }
        assertEquals("StayPuller 2.20 is ready", notice.extras.getString(Notification.EXTRA_TITLE))
        assertNull(shadowOf(ctx).nextStartedActivity)

        // A failure status stores updateProblem built from EXTRA_STATUS_MESSAGE.
        report(session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space"))
        assertEquals("The update didn't install: Not enough space", Store(ctx).updateProblem)
    }
}
