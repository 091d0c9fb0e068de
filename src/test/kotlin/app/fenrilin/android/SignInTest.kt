/*
 * Drives MainActivity under Robolectric through device-code sign-in against Stands.stayPuller,
 * then the Account screen, sign-out and the notification bell. Before each test, reset brings up
 * the servers, installs a synchronous WorkManager and restores the shared account's notices and
 * provider. open then launches the activity and keeps it in a. The helpers find text in the
 * Compose tree (shown, tap), list pages the app started (opened) and advance the main looper's
 * clock (runUntil). With runUntil, the sign-in's polling delays pass without real waiting.
 */
package app.fenrilin.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubNotice

/** J2 (and the start of J1): the device-code sign-in, the Account screen, sign-out and the bell. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each use reads Stands.stayPuller.
     */
    private val stub get() = Stands.stayPuller
    private lateinit var a: MainActivity

    @Before fun reset() {
        Stands.start()
        // SynchronousExecutor runs enqueued work on the calling thread, so work the app schedules
        // finishes without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The account object is shared by every test, so notices from the bell test and the empty
        // provider from the pod test are undone here.
        stub.account.notices.clear()
        stub.account.provider = "google_drive"
    }

    private fun open() {
        // launch returns once the activity is resumed; onActivity keeps that instance so tests can
        // read its store and sign-in state directly.
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).onActivity { a = it }
    }

    /**
     * substring = true lets a short label match inside longer text, so shown("denied") matches a
     * full error message.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        // Waits up to 10 s, because the click would fail at once on a node that has not appeared
        // yet.
        compose.waitUntil(10_000) { shown(text) }
        compose.onNodeWithText(text).performClick()
    }

    /** The web pages the app has opened since the last call, newest first. */
    private fun opened(): List<String> =
        generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.data?.toString() }.toList()

    /** Lets the sign-in's polling delays pass on the main looper until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // At most 200 rounds of 500 ms of looper time, so about 100 s of simulated delay before
        // giving up.
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // idleFor only moves the main looper; the short real sleep gives work on other threads
            // time to answer.
            Thread.sleep(20)
        }
        // One last check, so a condition met during the final round still passes.
        assertTrue("timed out", done())
    }

    @Test fun signInReachesHomeAndSignOutShowsConnect() {
        open()
        tap("Sign in")
        runUntil { a.store.connected() }
        // The code's page was opened for its user, and the approved code is no longer pending.
        val page = opened().single()
        // The page must carry the device code's user_code on the server's /device path.
        assertTrue(page, page.startsWith("${stub.url}/device?user_code="))
        assertNull(a.store.pendingSignIn)
        compose.waitUntil(10_000) { shown("Scan a document") }
        // The token the app keeps must be one the server issued.
        val token = a.store.stayPullerToken()!!
        assertTrue(token in stub.tokens)

        a.goTo(Screen.Account)
        compose.waitUntil(10_000) { shown(stub.account.email) && shown("Free plan") && shown("Google Drive") }
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitUntil(10_000) { shown("Sign in with your StayPuller account") }
        assertFalse(a.store.connected())
        // Removal from stub.tokens is awaited separately because it may land after the screen has
        // already switched.
        runUntil { token !in stub.tokens }
    }

    @Test fun aDeniedCodeFailsAndLeavesNothingPending() {
        open()
        tap("Sign in")
        runUntil { stub.deviceCodes.isNotEmpty() }
        // Marks every device code issued so far as denied, so the app's next poll meets a denial.
        stub.deviceCodes.values.forEach { it.denied = true }
        runUntil { a.signIn is MainActivity.SignIn.Failed }
        compose.waitUntil(10_000) { shown("denied") && shown("Try again") }
        // A failed sign-in must clear the pending code and leave the app not using StayPuller.
        assertNull(a.store.pendingSignIn)
        assertFalse(a.store.usingStayPuller())
    }

    @Test fun signedInWithoutAPodWaitsForOne() {
        // An empty provider makes the account look as if it has no pod connected.
        stub.account.provider = ""
        open()
        tap("Sign in")
        runUntil { a.signIn == MainActivity.SignIn.NeedsPod }
        compose.waitUntil(10_000) { shown("Waiting for your Storage Pod") }
        // While waiting, the app opened the server's /connections page.
        assertTrue("${stub.url}/connections" in opened())
        // Restoring the provider lets a later poll finish the connection.
        stub.account.provider = "google_drive"
        runUntil { a.store.connected() }
        // podPlace stores the display name, not the provider id google_drive.
        assertEquals("Google Drive", a.store.prefs.getString("podPlace", null))
    }

    @Test fun theBellShowsTheServersCountAndItems() {
        // nanoTime keeps the token unique, since stub.tokens is shared across tests.
        val token = "bell-${System.nanoTime()}"
        stub.tokens += token
        // Signs in directly through Store, skipping the device-code flow.
        Store(ctx).setStayPuller(stub.url, token)
        Store(ctx).setPod("google_drive", "Google Drive", "")
        val today = LocalDate.now()
        // Four notices: one undated, one due in two days, one overdue by a day and one due in 30
        // days.
        stub.account.notices += StubNotice("Look over the new shares")
        stub.account.notices += StubNotice("Renew the passport", today.plusDays(2))
        stub.account.notices += StubNotice("Pay the car insurance", today.minusDays(1))
        stub.account.notices += StubNotice("Dentist", today.plusDays(30))
        open()
        compose.waitUntil(10_000) { a.bell != null }
        // The label counts 3 although four notices exist; all four still appear in the list
        // checked below.
        compose.onNodeWithContentDescription("Notifications, 3").performClick()
        compose.waitUntil(10_000) { shown("Renew the passport") }
        assertTrue(shown("Look over the new shares") && shown("Pay the car insurance") && shown("Dentist"))
        assertTrue(shown("Due ${today.plusDays(30)}"))
    }
}
