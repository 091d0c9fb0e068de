/*
 * Checks the scanning flow end to end under Robolectric, with native graphics and PdfRenderer
 * shadows so pages and thumbnails can be drawn. signIn clears the pod's files and the upload
 * queue, signs in and launches MainActivity. Each test then builds a two-page PDF with pdfbox,
 * feeds it through the scan button and the activity result registry, and names and saves it.
 * Helpers release the per-scan "claude-<id>" work and the "uploads" work by marking their
 * constraints met. The tests then check the ScanRecord in the Store, the reminders, the uploaded
 * bytes, and the intents started from the scan's actions.
 */
package app.fenrilin.android

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowPdfRenderer
import stubs.ShadowPdfRendererPage

/** J4 scanning, J7 the viewer, J8 the reading of a scan, J9 acting on it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class ScanTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val store get() = Store(ctx)
    private lateinit var a: MainActivity

    /**
     * Ten days ahead in ISO form, so the bill's due date is in the future and can be compared as
     * text with the reminder's date.
     */
    private val due = LocalDate.now().plusDays(10).toString()
    /**
     * Lines a reading is expected to turn into a title, an account code, a due date and a payment
     * link.
     */
    private val bill = listOf("Northwind Power", "Account number: NW-4471", "Amount due: \$84.20", "Payment due $due", "Pay online at https://pay.northwind.example/bill")
    /**
     * A business card's lines, for the contact fields checked in
     * addToContactsHandsTheContactsAppTheScannedFields.
     */
    private val card = listOf("Ada Lovelace", "Analyst", "Engines Ltd", "ada@engines.example", "+44 20 7946 0000")

    @Before fun signIn() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The stand-in and the queue's in-memory copy outlive a test.
        Stands.stayPuller.files.clear()
        // peek returns null once the queue is empty, and the elvis break ends the loop. Until
        // then, the head entry is removed on each pass.
        while (true) UploadQueue.remove(ctx, UploadQueue.peek(ctx) ?: break)
        val token = "scan-${System.nanoTime()}"
        Stands.stayPuller.tokens += token
        store.setStayPuller(Stands.stayPuller.url, token)
        store.setPod("google_drive", "Google Drive", "")
        // Launched in setUp, so every test starts on the activity's first screen with a already
        // set.
        ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }
    }

    /** Waits, letting the main looper run the activity's coroutines meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shown(text) }
    private fun tap(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    /** A PDF of two pages whose first page carries [lines]. */
    private fun pdf(lines: List<String>): File {
        // pdfbox needs its resources loaded from the context before any document is built.
        PDFBoxResourceLoader.init(ctx)
        // A nanoTime file name under cacheDir/scanner keeps each scan's file distinct.
        val out = File(ctx.cacheDir, "scanner/${System.nanoTime()}.pdf").apply { parentFile!!.mkdirs() }
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 14f); cs.newLineAtOffset(60f, 700f)
                lines.forEach { cs.showText(it); cs.newLineAtOffset(0f, -20f) }
                cs.endText()
            }
            // The second, blank page is why a saved scan reports two pages.
            doc.addPage(PDPage())
            doc.save(out)
        }
        return out
    }

    /** The scan button, the stand-in scanner handing back [file], then the naming dialog. */
    private fun scan(file: File, name: String?): ScanRecord {
        // The URI that the next scan result carries.
        GmsDocumentScanning.pdf = Uri.fromFile(file)
        tap("Scan a document")
        val scanner = shadowOf(ctx).nextStartedActivity
        // Takes the intent the scan button started and hands it back as an OK result under the
        // request code of the last IntentSender launch. That closes the scanner round trip.
        a.activityResultRegistry.dispatchResult(shadowOf(a).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, scanner)
        waitFor("Save the scan")
        // With null the suggested name is kept. The record's autoNamed field records which case
        // applied.
        if (name != null) compose.onNode(hasSetTextAction()).performTextReplacement(name)
        tap("Save")
        // Recorded, then queued for upload.
        until { store.scans().firstOrNull()?.let { UploadQueue.contains(ctx, it.file) } == true }
        return store.scans().first()
    }

    /** Lets the scan's reading meet its network constraint and waits until it has run. */
    private fun read(scan: ScanRecord): ScanRecord {
        val wm = WorkManager.getInstance(ctx)
        // Each scan's reading is its own unique work named after the scan's id. single proves
        // exactly one was queued.
        val work = wm.getWorkInfosForUniqueWork("claude-${scan.id}").get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        until { wm.getWorkInfoById(work.id).get()!!.state.isFinished }
        return store.scan(scan.id)!!
    }

    /** Lets the queued uploads meet their network constraint and waits until they have run. */
    private fun drainUploads() {
        val wm = WorkManager.getInstance(ctx)
        // The unfinished uploads are released again on every poll, so work queued after an earlier
        // upload also gets its constraints met. The wait ends only when UploadQueue is empty.
        until {
            wm.getWorkInfosForUniqueWork("uploads").get().filter { !it.state.isFinished }
                .forEach { WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(it.id) }
            UploadQueue.size(ctx) == 0
        }
    }

    @Test fun aScanIsNamedSavedRecordedAndQueued() {
        val scanned = pdf(bill)
        val scan = scan(scanned, "Power: May")
        // "Power: May" is saved as "Power- May.pdf": the colon becomes a dash and ".pdf" is
        // appended.
        assertEquals("Power- May.pdf", scan.name)
        assertFalse(scan.autoNamed)
        assertEquals(2, scan.pages)
        assertTrue(File(scan.thumb).length() > 0)
        // The saved file holds exactly the bytes the scanner returned.
        assertTrue(scanned.readBytes().contentEquals(File(scan.file).readBytes()))
        // Right after saving, the reading has been queued but has not run, so its state is
        // "reading".
        assertEquals("reading", scan.claude)
        // pendingScan is cleared once the naming dialog has saved the scan.
        assertNull(a.pendingScan)
    }

    @Test fun discardingKeepsNothing() {
        GmsDocumentScanning.pdf = Uri.fromFile(pdf(bill))
        tap("Scan a document")
        a.activityResultRegistry.dispatchResult(shadowOf(a).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, shadowOf(ctx).nextStartedActivity)
        tap("Discard")
        until { !shown("Save the scan") }
        // Discarding closes the dialog and leaves no scan recorded in the Store.
        assertTrue(store.scans().isEmpty())
    }

    @Test fun theViewerShowsThePagesAndSharesThePdf() {
        val scan = scan(pdf(bill), null)
        // The scan's tile is found by its content description, which is the scan's name.
        compose.onNodeWithContentDescription(scan.name).performClick()
        tap("Open")
        until { compose.onAllNodes(hasContentDescription("Page 1")).fetchSemanticsNodes().isNotEmpty() }
        // The pages are in a lazy list, so page 2 is composed only after scrolling to index 1.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        until { compose.onAllNodes(hasContentDescription("Page 2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share").performClick()
        // The share intent is wrapped in the chooser's EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) != null)
    }

    @Test fun readingNamesTheScanBuildsTheExtractedPdfAndSetsAReminder() {
        val scan = read(scan(pdf(bill), null))
        assertEquals("done", scan.claude)
        assertEquals("Northwind Power", scan.title)
        val extracted = ClaudeWorker.extractedFile(File(scan.file))
        PDDocument.load(extracted).use { doc ->
            assertTrue(doc.numberOfPages > 2)
            assertTrue(doc.documentInformation.getCustomMetadataValue("FenriLinExtractedText").contains("NW-4471"))
        }
        val reminder = Reminders.all(ctx).single { it.scanId == scan.id }
        assertEquals(due, reminder.date.toString())
        // The payment's online URL comes from the link printed on the bill.
        assertEquals("https://pay.northwind.example/bill", PaymentInfo.fromJson(scan.payment)!!.onlineUrl)
        // The generated name gives way to the title when the copy with the text reaches the pod.
        drainUploads()
        // Once the uploads drain, the record's name becomes the read title plus ".pdf".
        assertEquals("Northwind Power.pdf", store.scan(scan.id)!!.name)
        // The copy with the text, not the original scan, is what the pod holds under Scans/.
        assertTrue(Stands.stayPuller.files["Scans/Northwind Power.pdf"]!!.contentEquals(extracted.readBytes()))
        tap("All scans")
        waitFor("Northwind Power.pdf")
    }

    @Test fun thePayScreenOpensTheSiteAndCopiesTheCodeAndADateGoesToTheCalendar() {
        val scan = read(scan(pdf(bill), null))
        compose.onNodeWithContentDescription(scan.name).performClick()
        tap("Add to calendar")
        // Adding a date opens an intent whose data is the calendar events URI.
        assertEquals(CalendarContract.Events.CONTENT_URI, shadowOf(a).nextStartedActivity.data)
        tap("Pay")
        tap("Open")
        // On the Pay screen, "Open" starts an intent whose data is the bill's pay link. "Copy"
        // puts the account code on the clipboard.
        assertEquals("https://pay.northwind.example/bill", shadowOf(a).nextStartedActivity.dataString)
        tap("Copy")
        assertEquals("NW-4471", ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test fun aScanWithNoTextFailsWithoutRemindersAndCanBeReadAgain() {
        val scan = read(scan(pdf(emptyList()), null))
        // A page with no text ends the reading as "failed", and no reminder is made for that scan.
        assertEquals("failed", scan.claude)
        assertTrue(Reminders.all(ctx).none { it.scanId == scan.id })
        compose.onNodeWithContentDescription(scan.name).performClick()
        tap("Read again")
        assertEquals("reading", store.scan(scan.id)!!.claude)
        // "Read again" sets the state back to "reading" and leaves an unfinished run of the same
        // unique work.
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("claude-${scan.id}").get().single().state.isFinished)
    }

    @Test fun addToContactsHandsTheContactsAppTheScannedFields() {
        val scan = read(scan(pdf(card), null))
        compose.onNodeWithContentDescription(scan.name).performClick()
        tap("Add to contacts")
        val insert = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("Ada Lovelace", insert.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("Engines Ltd", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY))
        val rows = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, ContentValues::class.java)!!
        // The contact rows come phone first, then email, each value in the DATA1 column.
        assertEquals(listOf("+44 20 7946 0000", "ada@engines.example"), rows.map { it.getAsString(ContactsContract.Data.DATA1) })
        // The scan is flagged contactHandled once its contact has been handed to the contacts app.
        assertTrue(store.scan(scan.id)!!.contactHandled)
        // A field sent as JSON null is empty, not the text "null".
        val nulls = ScannedContact.fromJson("""{"name":null,"organization":"Engines Ltd","phones":[null]}""")!!
        // With the name null, the label falls back to the organization. A null phone entry is
        // dropped rather than kept as a row.
        assertEquals("Engines Ltd", nulls.label)
        assertTrue(nulls.phones.isEmpty())
    }
}
