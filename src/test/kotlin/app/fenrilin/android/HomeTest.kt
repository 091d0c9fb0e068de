/*
 * Checks MainActivity's pod screens and share flows under Robolectric. Each test empties
 * Stands.stayPuller's files, shares and collections and signs in with a fresh token. It then
 * launches the activity, either plainly or with an ACTION_SEND intent built around a file written
 * to the cache. The tests wait on rendered text through until, which idles the main looper. They
 * assert on what reached the pod's maps, on the activity's fields (filesDir, sharePrompt,
 * savePrompt) and on the intents the activity started. Uploads run through WorkManager's "uploads"
 * unique work, and drainUploads releases that work.
 */
package app.fenrilin.android

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubCollection
import stubs.StubShare

/** J11 browsing the pod, J12 sharing from other apps, J13 the Shared screen, J14 saving into the pod. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads Stands.stayPuller afresh rather than a copy taken when the test
     * object was made.
     */
    private val pod get() = Stands.stayPuller
    private lateinit var a: MainActivity

    @Before fun signIn() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The pod's maps keep their contents from one test to the next, so each test starts from
        // an empty pod.
        pod.files.clear(); pod.shares.clear(); pod.collections.clear()
        val token = "home-${System.nanoTime()}"
        pod.tokens += token
        Store(ctx).setStayPuller(pod.url, token)
        Store(ctx).setPod("google_drive", "Google Drive", "")
    }

    /**
     * Defaults to a plain launch. The share tests pass their own ACTION_SEND intent instead.
     */
    private fun open(intent: Intent = Intent(ctx, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).onActivity { a = it }

    /** Waits for [c], letting the main looper run the coroutines' returns from Dispatchers.IO. */
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shown(text) }
    /**
     * Waiting first lets the node appear after an asynchronous load; onNodeWithText would throw at
     * once if it were absent.
     */
    private fun tap(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    /** A file another app offers, as a file:// URI. */
    private fun offered(name: String, text: String) = Uri.fromFile(File(ctx.cacheDir, "offer/$name").apply { parentFile!!.mkdirs(); writeText(text) })

    /** Lets the queued uploads meet their network constraint and waits until they have run. */
    private fun drainUploads() {
        val wm = WorkManager.getInstance(ctx)
        // The share or save is enqueued only after the prompt closes, so the list can still be
        // empty. Releasing constraints before anything is queued would release nothing.
        until { wm.getWorkInfosForUniqueWork("uploads").get().isNotEmpty() }
        wm.getWorkInfosForUniqueWork("uploads").get().filter { !it.state.isFinished }
            .forEach { WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(it.id) }
        // all is true for a list where every run has finished. The first wait has already ruled
        // out the empty list.
        until { wm.getWorkInfosForUniqueWork("uploads").get().all { it.state.isFinished } }
    }

    @Test fun homeListsTheRecentFilesAndOpensOne() {
        pod.files["Notes/plan.txt"] = "floor plan".toByteArray()
        open()
        waitFor("plan.txt")
        tap("plan.txt")
        // The first condition waits for the download to end. The second waits for an intent to be
        // started. peekNextStartedActivity leaves that intent in place for the next line to take.
        until { a.openingPath == null && shadowOf(a).peekNextStartedActivity() != null }
        // The started intent wraps the real ACTION_VIEW intent in its EXTRA_INTENT extra, which is
        // what gets checked.
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The opened file is a copy of the pod's bytes at cacheDir/share/<name>.
        assertEquals("floor plan", File(ctx.cacheDir, "share/plan.txt").readText())
    }

    @Test fun filesWalksIntoAFolderAndBack() {
        pod.files["Trips/Rome/ticket.txt"] = "A".toByteArray()
        pod.files["Trips/notes.txt"] = "B".toByteArray()
        // Gives a top-level file, a folder holding a file, and a nested folder, so both levels can
        // be told apart on screen.
        pod.files["top.txt"] = "C".toByteArray()
        open()
        a.runOnUiThread { a.goTo(Screen.Files) }
        waitFor("top.txt")
        tap("Trips")
        waitFor("notes.txt")
        assertTrue(shown("Rome"))
        // filesDir holds the folder path relative to the pod's top. It becomes "" again after
        // Back.
        assertEquals("Trips", a.filesDir)
        compose.runOnUiThread { a.onBackPressedDispatcher.onBackPressed() }
        waitFor("top.txt")
        assertEquals("", a.filesDir)
    }

    @Test fun aCollectionOpensWithItsMissingFileMarked() {
        pod.files["Docs/w2.pdf"] = "%PDF w2".toByteArray()
        // The collection lists one path that exists in the pod and one that does not. The missing
        // one must still be shown, marked "Missing".
        pod.collections["c1"] = StubCollection("c1", "Taxes 2024", listOf("Docs/w2.pdf", "Docs/gone.pdf"))
        open()
        a.runOnUiThread { a.goTo(Screen.Collections) }
        tap("Taxes 2024")
        waitFor("w2")
        assertTrue(shown("gone"))
        assertTrue(shown("Missing"))
    }

    @Test fun aFileSharedFromAnotherAppWithTwoAddressesReachesThePodAsAShare() {
        open(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, offered("report.txt", "Q3 numbers")))
        waitFor("Share “report.txt”")
        // Two comma-separated addresses, the first with capitals; the assertions below expect both
        // in lower case.
        compose.onNode(hasSetTextAction() and hasText("Their email")).performTextInput("Ann@mail.example, bob@mail.example")
        tap("Share")
        until { a.sharePrompt == null }
        drainUploads()
        // One share per recipient, so two addresses give two shares of the same uploaded file.
        until { pod.shares.size == 2 }
        assertEquals("Q3 numbers", String(pod.files["Shared/report.txt"]!!))
        assertEquals(setOf("ann@mail.example", "bob@mail.example"), pod.shares.map { it.recipient }.toSet())
        assertTrue(pod.shares.all { it.path == "Shared/report.txt" })
    }

    @Test fun anAddressWithoutADomainIsRefusedBeforeAnythingIsShared() {
        open(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, offered("report.txt", "Q3 numbers")))
        waitFor("Share “report.txt”")
        // "ann@mail" has no dot in its domain. It must be refused with the message below while the
        // prompt stays open and idle.
        compose.onNode(hasSetTextAction() and hasText("Their email")).performTextInput("ann@mail")
        tap("Share")
        waitFor("ann@mail is not a valid email address.")
        assertTrue(a.sharePrompt != null && !a.shareBusy)
    }

    @Test fun stopAndSaveWorkOnTheSharedScreen() {
        val me = pod.account.email
        pod.files["Docs/w2.pdf"] = "%PDF w2".toByteArray()
        // s1 goes from this account to someone else, so it shows a Stop button. s2 comes to this
        // account with its own bytes, which "Save to Storage Pod" copies into the pod.
        pod.shares += StubShare("s1", "Docs/w2.pdf", "w2.pdf", 7, me, "ann@mail.example", "")
        pod.shares += StubShare("s2", "Menus/menu.pdf", "menu.pdf", 9, "cat@mail.example", me, "lunch", "%PDF menu".toByteArray())
        open()
        a.runOnUiThread { a.goTo(Screen.Shared) }
        // The size 9 passed for s2 is shown as "9 B".
        waitFor("From cat@mail.example · 9 B")
        // performScrollTo brings the Stop button into view first, since it may lie below the
        // visible part of the list.
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        waitFor("You aren't sharing any files.")
        assertTrue(pod.shares.none { it.id == "s1" })
        tap("Save to Storage Pod")
        // A received share is saved under the pod's Saved folder with its own file name.
        until { pod.files["Saved/menu.pdf"] != null }
        assertArrayEquals("%PDF menu".toByteArray(), pod.files["Saved/menu.pdf"])
    }

    @Test fun aFileSavedThroughTheAliasLandsInTheChosenFolder() {
        // Launches through the SaveToPod component name, not MainActivity, so this test covers the
        // save-into-pod flow rather than sharing.
        open(Intent().setComponent(ComponentName(ctx, "app.fenrilin.android.SaveToPod")).setAction(Intent.ACTION_SEND)
            .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, offered("receipt.pdf", "%PDF receipt")))
        waitFor("Save “receipt.pdf”")
        // A plain file is no Conversate export, so the folder starts at the plain save folder.
        compose.onNode(hasSetTextAction() and hasText("Saved")).performTextReplacement("Documents/Receipts")
        tap("Save")
        until { a.savePrompt == null }
        drainUploads()
        assertEquals("%PDF receipt", String(pod.files["Documents/Receipts/receipt.pdf"]!!))
        // The chosen folder is kept in Store.saveFolder as well as used for this one upload.
        assertEquals("Documents/Receipts", Store(ctx).saveFolder)
    }
}
