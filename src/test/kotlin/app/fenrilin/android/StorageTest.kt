/*
 * Exercises uploads and pod setups against the Stands servers under Robolectric. It covers the
 * upload queue through the relay, a GitHub token and its repository, a folder picked in the app's
 * browser and watched, a USB drive as the pod, and the Wi-Fi-only setting. setUp gives every test
 * a synchronous WorkManager and grants all-files access on a fake sdcard; tearDown empties
 * Drives.volumes and restores the shared account. Files go in through queue, and drain then meets
 * the constraints of the unique work "uploads" and waits until every run of it has finished.
 */
package app.fenrilin.android

import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowEnvironment

/** J5 uploads, J6 watched folders, J20 the USB drive, J3 the GitHub token, J21 Wi-Fi only. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val store get() = Store(ctx)
    private lateinit var a: MainActivity

    @Before fun setUp() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // "All files access", granted.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(ctx.getSystemService(AppOpsManager::class.java)!!).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ALLOWED)
    }

    @After fun tearDown() {
        // Drives.volumes is global, so a drive plugged in by one test would otherwise still be
        // present in the next.
        Drives.volumes = { emptyList() }
        // Puts back the three account fields the tests change.
        Stands.stayPuller.account.apply { provider = "google_drive"; place = "Google Drive"; driveId = "" }
    }

    private fun signIn() {
        // nanoTime keeps the token unique among those the shared server already holds.
        val token = "storage-${System.nanoTime()}"
        Stands.stayPuller.tokens += token
        store.setStayPuller(Stands.stayPuller.url, token)
        // Sets the pod directly, without going through any screen.
        store.setPod("google_drive", "Google Drive", "")
    }

    private fun open() = ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }

    /** Waits for [done], running what the main thread has queued meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * Exact-text match, unlike the substring search used for longer labels.
     */
    private fun waitFor(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    /** A file older than FolderWatch's 15 s, with [text] in it. */
    private fun file(dir: File, name: String, text: String) =
        File(dir, name).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(System.currentTimeMillis() - 60_000) }

    /**
     * Queues one file with the path it should get in the pod, for example Scans/Receipt.pdf.
     */
    private fun queue(src: File, dest: String) = UploadQueue.add(ctx, listOf(UploadItem(src.path, dest, false)))

    /** Lets the queued "uploads" work meet its network constraint and waits for the queue to drain. */
    private fun drain() {
        val wm = WorkManager.getInstance(ctx)
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        // The work exists only once the queue has scheduled it, so drain first waits for at least
        // one entry.
        until { wm.getWorkInfosForUniqueWork("uploads").get().isNotEmpty() }
        // Under the test driver, constrained work runs only after this call, so only unfinished
        // runs get their constraints met.
        wm.getWorkInfosForUniqueWork("uploads").get().filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
        // Done when every run of the unique work, earlier ones included, has finished.
        until { wm.getWorkInfosForUniqueWork("uploads").get().all { it.state.isFinished } }
    }

    @Test fun aQueuedFileLandsThroughTheRelayOnceAndASecondRunSkipsIt() {
        signIn()
        val scan = file(ctx.filesDir, "scan.pdf", "%PDF receipt")
        queue(scan, "Scans/Receipt.pdf")
        drain()
        // The server stored the exact bytes under the destination path.
        assertArrayEquals(scan.readBytes(), Stands.stayPuller.files["Scans/Receipt.pdf"])
        assertEquals(0, UploadQueue.size(ctx))

        // Same file, same destination: the second run must neither leave it queued nor make a
        // numbered copy.
        queue(scan, "Scans/Receipt.pdf")
        drain()
        assertEquals(0, UploadQueue.size(ctx))
        assertFalse(Stands.stayPuller.files.containsKey("Scans/Receipt (2).pdf"))
        // The second run records Already in Storage Pod in the log preference.
        assertTrue(store.prefs.getString("log", "")!!.contains("Already in Storage Pod"))
        // The relay's listing gives the same content id as the local file.
        val relay = store.storage()!!
        assertEquals(relay.localContentId(scan), relay.listFiles()["Scans/Receipt.pdf"])
    }

    @Test fun aGitHubTokenConnectsAndItsRepositoryTakesUploadsAndNumberedCopies() {
        // Registers a token and its user on Stands.gitHub.
        Stands.gitHub.addUser("ghp-test", "octo")
        open()
        var result: String? = "waiting"
        // The spaces around the token check that connect trims it; the callback receives null on
        // success.
        a.runOnUiThread { a.connect(" ghp-test ") { result = it } }
        // result starts as "waiting", so a null reply can be told apart from no reply yet.
        until { result != "waiting" }
        assertNull(result)
        assertEquals("octo", store.owner)
        // After connecting, the repository named GitHub.REPO exists for that user.
        val repo = Stands.gitHub.files("octo", GitHub.REPO)!!

        val note = file(ctx.filesDir, "a.txt", "first")
        queue(note, "Notes/a.txt")
        drain()
        assertEquals("first", String(repo["Notes/a.txt"]!!))
        // Same content under the same name is not copied a second time.
        queue(note, "Notes/a.txt")
        drain()
        assertFalse(repo.containsKey("Notes/a (2).txt"))

        // Other content under a taken name becomes a numbered copy; the first file stays as it was.
        queue(file(ctx.filesDir, "b.txt", "second"), "Notes/a.txt")
        drain()
        assertEquals("first", String(repo["Notes/a.txt"]!!))
        assertEquals("second", String(repo["Notes/a (2).txt"]!!))
    }

    @Test fun aFolderAddedThroughTheBrowserHasItsNewFilesUploadedByTheCheck() {
        signIn()
        // A file already in DCIM/Camera on external storage, the folder the browser is walked to
        // below.
        val camera = File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera")
        val beach = file(camera, "beach.jpg", "jpeg 1")
        open()
        a.runOnUiThread { a.addFolderClicked() }
        // Walks the browser down DCIM, then Camera, and picks that folder.
        tap("DCIM"); tap("Camera"); tap("Watch this folder")
        until { store.folders().isNotEmpty() }
        // For DCIM/Camera the pod destination becomes Android/Camera.
        assertEquals("Android/Camera", store.folders().single().dest)
        // beach.jpg is backdated a minute, so adding the folder leads to it being queued.
        until { UploadQueue.contains(ctx, beach.path) }
        drain()
        assertEquals("jpeg 1", String(Stands.stayPuller.files["Android/Camera/beach.jpg"]!!))

        // A later file is found by the next check; the one already seen is not queued again.
        Stands.stayPuller.files.remove("Android/Camera/beach.jpg")
        val sunset = file(camera, "sunset.jpg", "jpeg 2")
        Work.checkNow(ctx, force = true)
        until { UploadQueue.contains(ctx, sunset.path) }
        drain()
        assertEquals("jpeg 2", String(Stands.stayPuller.files["Android/Camera/sunset.jpg"]!!))
        // beach.jpg, removed from the server above, stays absent: the second check did not queue
        // it again.
        assertFalse(Stands.stayPuller.files.containsKey("Android/Camera/beach.jpg"))
    }

    @Test fun aUsbDriveIsAddedAsThePodAndReceivesUploadsOnlyWhilePluggedIn() {
        signIn()
        // A plain directory under cacheDir serves as the volume named STICK.
        val stick = File(ctx.cacheDir, "volumes/STICK").apply { mkdirs() }
        // Drives.volumes is called to list mounted volumes; here it returns only the stick.
        Drives.volumes = { listOf(stick) }
        open()
        a.runOnUiThread { a.showAddDrive() }
        waitFor("STICK")
        // The drive's name goes into the only text field.
        compose.onNode(hasSetTextAction()).performTextInput("Travel stick")
        tap("Add drive")
        // The pod provider becomes usb once the drive is added.
        until { store.podProvider == "usb" }
        // Adding writes a marker on the volume, and its id is the key under which the server
        // records the drive's name.
        val id = Drives.readMarker(stick)!!
        assertEquals("Travel stick", Stands.stayPuller.drives[id])

        // Unplugged, the upload waits in the queue; plugged in again, it lands on the drive.
        Drives.volumes = { emptyList() }
        val list = file(ctx.filesDir, "list.txt", "milk")
        queue(list, "Notes/list.txt")
        drain()
        // drain returns because the run finished, yet the item stays queued for a later run.
        assertTrue(UploadQueue.contains(ctx, list.path))
        Drives.volumes = { listOf(stick) }
        // restart = true schedules the uploads work again, so the waiting item is retried.
        Work.startUploads(ctx, restart = true)
        drain()
        // Files land under Storage Pod on the volume, followed by the destination path.
        assertEquals("milk", File(stick, "Storage Pod/Notes/list.txt").readText())
    }

    @Test fun wifiOnlyHoldsUploadsToAnUnmeteredNetwork() {
        signIn()
        open()
        queue(file(ctx.filesDir, "x.txt", "x"), "x.txt")
        // Turning on Wi-Fi only must leave the pending uploads work requiring an UNMETERED
        // network.
        a.runOnUiThread { a.setWifiOnly(true) }
        // Only the constraint is checked; nothing is drained, so the upload never runs.
        until {
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("uploads").get()
                .any { !it.state.isFinished && it.constraints.requiredNetworkType == NetworkType.UNMETERED }
        }
    }
}
