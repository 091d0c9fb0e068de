/*
 * Drives the Tidbits screen of MainActivity against Stands.stayPuller. It covers notes and picked
 * files, editing, saving a file to a failing location, trash, PIN share links, drawings, copying,
 * text shared from another app and the 5 MB limit. Before each test, signIn installs a synchronous
 * WorkManager, empties the server's tidbits and stores a fresh token and pod, so the app starts
 * connected. open launches the activity and, unless screen is null, moves it to Tidbits. System
 * pickers are answered through Robolectric's shadow of the activity: a test takes the next
 * activity started for result and returns a result intent carrying a Uri.
 */
package app.fenrilin.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J15 tidbits and J16 drawings, through the Tidbits screen against the StayPuller stand-in. */
@RunWith(AndroidJUnit4::class)
class TidbitsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var a: MainActivity

    @Before fun signIn() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Emptied first, so counts such as the single tidbit after two drawing saves hold.
        Stands.stayPuller.tidbits.clear()
        val token = "tidbits-${System.nanoTime()}"
        // A unique token added to the server's accepted set, then stored together with the pod.
        Stands.stayPuller.tokens += token
        Store(ctx).setStayPuller(Stands.stayPuller.url, token)
        Store(ctx).setPod("google_drive", "Google Drive", "")
    }

    /**
     * screen = null leaves the activity where the intent takes it, as the share test needs.
     */
    private fun open(intent: Intent = Intent(ctx, MainActivity::class.java), screen: Screen? = Screen.Tidbits) {
        ActivityScenario.launch<MainActivity>(intent).onActivity { a = it; if (screen != null) it.goTo(screen) }
    }

    /**
     * Exact match by default; substring for text that sits inside a longer card line.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }

    /** Waits for [check], running what the main looper has queued (server replies) meanwhile. */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Opens the add button's menu and picks [item] in it. */
    private fun add(item: String) {
        // The add button has no text, so it is found by its content description.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Add a tidbit").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Add a tidbit").performClick()
        tap(item)
    }

    /** The add menu's "Pick a file", answered by the system picker with [f]. */
    private fun pickFile(f: File) {
        add("Pick a file")
        // Lets the click start the picker before the shadow is asked for it.
        compose.waitForIdle()
        val shadow = shadowOf(a)
        // Answers the picker with RESULT_OK and a file Uri for f, as the system picker does with a
        // chosen document.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test fun addEditShareAndTrashTidbits() {
        open()
        add("Write a note")
        // The note goes into the dialog's only text field.
        compose.onNode(hasSetTextAction()).performTextInput("Buy oat milk")
        tap("Add")
        waitFor("Buy oat milk")
        // A file tidbit picked from cacheDir; its card shows the file name.
        pickFile(File(ctx.cacheDir, "plan.txt").apply { writeText("floor plan") })
        waitFor("plan.txt")
        assertTrue(shown("Buy oat milk"))

        tap("Buy oat milk"); tap("Edit")
        // Matching both the text action and the current note text picks the field to replace.
        compose.onNode(hasSetTextAction() and hasText("Buy oat milk")).performTextReplacement("Buy oat milk and bread")
        tap("Save")
        // Waits on the app's tidbit list rather than the screen, so the server's reply has been
        // applied.
        until { a.tidbits.orEmpty().any { it.text == "Buy oat milk and bread" } }

        until { a.message == null } // the "Saved." snackbar covers the second card
        tap("plan.txt")
        // Saving the file where it can't be written says so, not "Saved.".
        val broken = Uri.parse("content://nowhere/plan.txt")
        // Every write to this content Uri throws IOException, so saving there must fail.
        shadowOf(ctx.contentResolver).registerOutputStream(broken, object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") })
        tap("Save file…")
        compose.waitForIdle()
        // The save picker is answered with the failing Uri.
        shadowOf(a).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(broken)) }
        until { a.message == "Couldn't save that file." }
        tap("Move to trash")
        // The card leaving the list shows the trash took effect.
        compose.waitUntil(10_000) { !shown("plan.txt") }
        until { a.message == null }

        tap("Buy oat milk and bread"); tap("Share link…")
        // The PIN that the link will require.
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        tap("Make link")
        // The link shown starts with the server URL followed by /t/.
        waitFor("${Stands.stayPuller.url}/t/", substring = true)
        assertTrue(shown("needs the PIN", substring = true))
        tap("Send link")
        // Send link starts a chooser whose EXTRA_INTENT carries the link as EXTRA_TEXT.
        val sent = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("${Stands.stayPuller.url}/t/"))
        tap("Done")
        // After Done, the card's line gains a Shared mark.
        waitFor("· Shared", substring = true)
    }

    @Test fun aNewDrawingSavesAndReopensWithItsStrokes() {
        open()
        add("New drawing")
        waitFor("Title")
        // The title goes into the editor's only text field.
        compose.onNode(hasSetTextAction()).performTextInput("Kitchen")
        // One swipe across the canvas draws one stroke.
        compose.onNodeWithContentDescription("Drawing").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 120f)) }
        tap("Save")
        // scribbling turns false when the editor closes after saving.
        until { !a.scribbling }
        tap("Kitchen"); tap("Edit drawing")
        until { a.scribbling }
        // Reopened, the drawing has one shape with more than one point, so the stroke's path was
        // kept and not only its ends.
        assertEquals(1, a.drawingDoc!!.shapeCount)
        assertTrue(a.drawingDoc!!.layers.single().shapes.single().points.size > 1)

        // Saving an opened drawing overwrites it rather than adding another.
        compose.onNodeWithContentDescription("Drawing").performTouchInput { swipe(Offset(30f, 150f), Offset(220f, 40f)) }
        tap("Save")
        until { !a.scribbling }
        tap("Kitchen"); tap("Edit drawing")
        until { a.scribbling }
        // Two shapes: the stroke saved earlier plus the new one.
        assertEquals(2, a.drawingDoc!!.shapeCount)
        // Still one tidbit on the server, so the second save replaced the first.
        assertEquals(1, Stands.stayPuller.tidbits.size)
    }

    @Test fun copyingACutShortTidbitCopiesAllOfIt() {
        open()
        // A 38-character sentence repeated 8 times is 304 characters, and 303 once trimmed, long
        // enough to be cut short on its card.
        val long = "Door code 4512, then the second door. ".repeat(8).trim()
        add("Write a note")
        compose.onNode(hasSetTextAction()).performTextInput(long)
        tap("Add")
        waitFor("Door code 4512", substring = true)
        // Clicked by substring, since the card shows only the start of the text.
        compose.onNodeWithText("Door code 4512", substring = true).performClick()
        tap("Copy")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!
        // The clipboard must hold all 303 characters, not the shortened card text.
        until { clip.primaryClip?.getItemAt(0)?.text?.toString() == long }
    }

    @Test fun textSharedFromAnotherAppIsSavedAsATidbit() {
        // An ACTION_SEND text/plain intent with EXTRA_TEXT and EXTRA_SUBJECT, as another app's
        // share sends it.
        open(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Flight LH 402, seat 31C").putExtra(Intent.EXTRA_SUBJECT, "Trip"), screen = null)
        waitFor("Save as a Tidbit?")
        tap("Save")
        // tidbitPrompt becomes null once the prompt is answered.
        until { a.tidbitPrompt == null }
        a.runOnUiThread { a.goTo(Screen.Tidbits) }
        // The subject Trip appears on the Tidbits screen alongside the shared text.
        waitFor("Trip")
        assertTrue(shown("Flight LH 402, seat 31C"))
    }

    @Test fun aFileOver5MbIsRefusedBeforeUpload() {
        open()
        // 5 MB plus one byte, the smallest size over the limit.
        pickFile(File(ctx.cacheDir, "big.bin").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) })
        waitFor("That file is too big for a tidbit (over 5 MB).")
        // Nothing reached the server.
        assertTrue(Stands.stayPuller.tidbits.isEmpty())
    }
}
