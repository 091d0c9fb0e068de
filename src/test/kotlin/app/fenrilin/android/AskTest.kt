/*
 * Drives MainActivity's Ask and Settings screens under Robolectric and Compose. Each test signs in
 * to Stands.stayPuller with a fresh token, opens the activity on a screen, then types and taps
 * through the semantics tree. It checks both the activity's state (a.ask, a.viewer) and the text
 * on screen. Coroutine results posted to the main looper run only when until idles that looper, so
 * every wait goes through until. WorkManager uses a SynchronousExecutor, and queued work starts
 * only once the test driver marks its constraints met.
 */
package app.fenrilin.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.ByteArrayOutputStream
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J17 Ask and J18 the search index, through the Ask and Settings screens against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class AskTest {
    /**
     * The empty rule launches no activity itself; ActivityScenario in open does that, and the rule
     * then finds whatever that activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set only inside open's onActivity callback, so a test must call open before it reads a.
     */
    private lateinit var a: MainActivity

    @Before fun signIn() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // System.nanoTime makes each test's token differ from those earlier tests left in the
        // shared tokens set.
        val token = "ask-${System.nanoTime()}"
        Stands.stayPuller.tokens += token
        Store(ctx).setStayPuller(Stands.stayPuller.url, token)
        Store(ctx).setPod("google_drive", "Google Drive", "")
    }

    /**
     * Sets a and switches the screen on the main thread, inside onActivity, before any node
     * lookup.
     */
    private fun open(screen: Screen) {
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).onActivity { a = it; it.goTo(screen) }
    }

    /** Waits for [done], running what the app posted to the main thread meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Polling onAllNodes with fetchSemanticsNodes returns an empty list when nothing matches.
     * onNodeWithText would throw instead, so this form is what until can call over and over.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the screen's list to [text] and taps it. */
    private fun tap(text: String) {
        compose.waitForIdle()
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // performScrollToNode throws on a list that holds no matching node. runCatching turns that
        // into a failure, and the loop tries the next scrollable list. It stops at the first list
        // that scrolls. If no list matches, the until below still waits out its ten seconds and
        // fails.
        for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess) break
        until { shown(text) }
        compose.onNodeWithText(text).performClick()
    }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        tap("Ask")
        // The wait ends on an error as well as on an answer, so a failed request fails on the
        // test's own assertions rather than on a timeout.
        until { a.ask.answer != null || a.ask.error != null }
    }

    @Test fun aQuestionIsAnsweredFromMatchingFilesAndASourceOpens() {
        PDFBoxResourceLoader.init(ctx)
        // Builds a one-page PDF in memory; the same bytes are later compared with the file the
        // viewer downloads.
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.save(out) } }
        Stands.stayPuller.files["Bills/Water bill March.pdf"] = pdf.toByteArray()
        open(Screen.Ask)
        ask("How much is the water bill?")
        assertTrue(a.ask.answer!!.found)
        assertTrue(shown("Water bill March.pdf", substring = true))
        assertEquals(listOf("Bills/Water bill March.pdf"), a.ask.sources.map { it.path })
        // The source is tapped by its name without ".pdf"; the viewer's title is expected in that
        // same form.
        tap("Water bill March")
        until { a.viewer?.file != null }
        assertEquals("Water bill March", a.viewer!!.title)
        assertTrue(a.viewer!!.file!!.readBytes().contentEquals(pdf.toByteArray()))
    }

    @Test fun anUnmatchedQuestionSaysSoAnEmptyOneSendsNothingAndAnExampleIsAsked() {
        open(Screen.Ask)
        // A lambda, so each call recounts the server's POST requests to the ask endpoint.
        val asked = { Stands.stayPuller.server.seen.count { it == "POST /api/v1/ask" } }
        val before = asked()
        // A question of spaces only must leave the request count unchanged and a.ask equal to a
        // fresh AskState.
        compose.runOnUiThread { a.askQuestion("   ") }
        assertEquals(before, asked())
        assertEquals(MainActivity.AskState(), a.ask)

        ask("xylophonequartz")
        assertFalse(a.ask.answer!!.found)
        assertTrue(a.ask.sources.isEmpty())
        assertTrue(shown("Nothing in your Storage Pod matches", substring = true))
        assertFalse(shown("Sources"))

        // Resetting a.ask to a fresh AskState puts the screen back in its empty state. The example
        // question is then looked for and tapped there.
        compose.runOnUiThread { a.ask = MainActivity.AskState() }
        tap("Which receipts are from this month?")
        // Waiting on busy as well as on query makes sure the example's request has finished before
        // the screen is checked.
        until { a.ask.query == "Which receipts are from this month?" && !a.ask.busy }
        assertTrue(shown("Which receipts are from this month?"))
    }

    @Test fun aRebuildFromSettingsFillsTheIndexFromThePodsIndexFiles() {
        // The id carries System.nanoTime, so it cannot clash with index entries from earlier runs.
        val entry = IndexEntry("idx-${System.nanoTime()}", "Scans/Lease.pdf", "Flat lease", "contract",
            1_700_000_000_000, "Renews 2026-01-01: the lease", "The lease of the flat")
        // The entry's JSON is placed in the pod's files at .fenrilin/index/<id>.json. A rebuild is
        // expected to read it from there.
        Stands.stayPuller.files[".fenrilin/index/${entry.id}.json"] = entry.toJson().toByteArray()
        open(Screen.Settings)
        tap("Rebuild")
        val wm = WorkManager.getInstance(ctx)
        // single throws unless exactly one unfinished run of the unique "index-rebuild" work
        // exists. That proves the Rebuild tap queued it.
        val run = wm.getWorkInfosForUniqueWork("index-rebuild").get().single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(run.id)
        until { wm.getWorkInfoById(run.id).get()!!.state.isFinished }
        assertEquals(entry, SearchIndex.get(ctx, entry.id))
        assertTrue(SearchIndex.search(ctx, "when does the lease renew").any { it.id == entry.id })
        // The indexBuilt flag in the Store's preferences must be set once the rebuild finishes.
        assertTrue(Store(ctx).prefs.getBoolean("indexBuilt", false))
    }
}
