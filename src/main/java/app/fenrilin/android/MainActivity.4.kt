/*
 * Holds the app's main screen state and the actions behind it: sign-in and sign-out, handling of
 * incoming intents, and document scanning. handleLaunchIntent sorts an incoming intent by action,
 * then sets screen flags, builds a prompt or posts a message, and swaps in a plain intent so the
 * same request is not handled twice. startScan launches the ML Kit scanner through scanLauncher,
 * and saveScan later takes a scanned PDF URI, copies it into app storage, may render a thumbnail,
 * and queues the upload. The returningFromOwnScreen and scanInFlight flags are shared across these
 * paths.
 */
package app.fenrilin.android

import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * This is Compose state, so UI that reads it recomposes on change; startSignIn moves it to
     * Starting, and cancelSignIn and signOut set it back to Idle.
     */
    var signIn: SignIn by mutableStateOf<SignIn>(SignIn.Idle)

    /**
     * Holds the running sign-in coroutine so that a new start, a cancel or a sign-out can cancel
     * it first.
     */
    private var signInJob: Job? = null

    private lateinit var scanLauncher: ActivityResultLauncher<IntentSenderRequest>

    // Set while another screen opened by this activity (scanner, browser) is in front.
    private var returningFromOwnScreen = false
    /**
     * Set by startScan and cleared when the scanner fails to start; while it is set, further
     * startScan calls return without launching anything.
     */
    private var scanInFlight = false

    companion object {
        /**
         * Volatile makes a write on one thread visible to reads on other threads without locking.
         */
        @Volatile
        var visible = false
    }

    /**
     * FromApps is built in handleLaunchIntent from the files other apps shared; InPod is not built
     * anywhere in this class.
     */
    interface SharePrompt {
        class FromApps(val files: List<Sharing.Incoming>) : SharePrompt

        class InPod(val paths: List<String>, val names: List<String>) : SharePrompt
    }

    fun startSignIn() {
        // Cancelling the previous job first keeps at most one runSignIn coroutine alive from this
        // method.
        signInJob?.cancel()
        signIn = SignIn.Starting
        signInJob =
            lifecycleScope.launch {
                runSignIn(null)
            }
    }

    fun cancelSignIn() {
        signInJob?.cancel()
        store.setPendingSignIn(null)
        signIn = SignIn.Idle
    }

    private fun handleLaunchIntent() {
        returningFromOwnScreen = false
        val intent = intent ?: return
        val action = intent.action
        // Only the two share actions fall through the when; the other known actions finish inside
        // their branch, and unknown actions return with the intent left as it is.
        when (action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {}

            "app.fenrilin.android.REMINDER" -> {
                openReminder = intent.getStringExtra("reminderId")
                showSettings = false
                setIntent(Intent(this, MainActivity::class.java))
                return
            }
            "app.fenrilin.android.SCAN", "app.fenrilin.android.ASK" -> {
                setIntent(Intent(this, MainActivity::class.java))
                // The intent is replaced before the connection check, so a request refused for
                // lack of sign-in is still used up.
                if (!store.connected()) { message = "Sign in first."; return }
                // A SCAN request starts the scanner only when no scan is waiting and none is being
                // launched, so repeating the shortcut does not stack scanners.
                if (action == "app.fenrilin.android.SCAN") { if (pendingScan == null && !scanInFlight) startScan(); return }
                showSettings = false; showAccount = false; viewer = null; payTarget = null
                showAsk = true
                return
            }

            "app.fenrilin.android.CONTACT" -> { setIntent(Intent(this, MainActivity::class.java)); return }
            else -> return
        }
        val shared = intent
        // Replace the intent so the share isn't handled again.
        setIntent(Intent(this, MainActivity::class.java))
        val uris = ArrayList<Uri>()

        // SDK 33 added the typed getParcelableExtra overloads, and older versions use the
        // deprecated untyped ones, hence the suppression.
        @Suppress("DEPRECATION")
        if (action == Intent.ACTION_SEND) {
            val single =
                if (Build.VERSION.SDK_INT >= 33)
                    shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (single != null) uris.add(single)
        } else {
            val many =
                if (Build.VERSION.SDK_INT >= 33)
                    shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            if (many != null) uris.addAll(many)
        }
        // Clip data items are added after the EXTRA_STREAM URIs, and any URI already in the list
        // is skipped so each file is handled once.
        shared.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                val uri = clip.getItemAt(i).uri
                if (uri != null && uri !in uris) uris.add(uri)
            }
        }
        val incoming = Sharing.incoming(this, uris)
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        // Shares sent to the .SaveToPod component open the save prompt instead of the share prompt.
        val comingToSave = shared.component?.className?.endsWith(".SaveToPod") == true
        // Branches are checked in order: a missing connection comes first, then the save
        // component, then text-only shares, then the StayPuller check for files. For example, when
        // connected without StayPuller, a text-only share gets the Tidbits message and a file
        // share gets the share-files message.
        if (!store.connected()) {
            message = "Sign in first."
        } else if (comingToSave && incoming.isEmpty()) {
            message = "Save to Storage Pod saves files. Choose a file to save."
        } else if (comingToSave) {
            showAsk = false; showSettings = false; showAccount = false
            showShared = false
            saveError = null
            val referrerHost = referrer?.host
            val subject = shared.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
            savePrompt = SavePrompt(
                incoming,
                Sharing.looksLikeConversate(this, incoming, referrerHost, subject),
            )
        } else if (incoming.isEmpty() && text.isNotEmpty() && !store.usingStayPuller()) {
            message = "Sign in to your StayPuller account (Account) to use Tidbits."
        } else if (incoming.isEmpty() && text.isNotEmpty()) {
            // Shared text without files becomes a tidbit.
            showAsk = false; showSettings = false; showAccount = false
            showShared = false; showTidbits = false
            val subject = shared.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
            tidbitPrompt = TidbitPrompt(text, subject)
        } else if (!store.usingStayPuller()) {
            message = "Sign in to your StayPuller account (Account) to share files."
        } else if (incoming.isEmpty()) {
            message = "StayPuller shares files. Choose a file to share."
        } else {
            showAsk = false; showSettings = false; showAccount = false
            showShared = false
            shareError = null
            sharePrompt = SharePrompt.FromApps(incoming)
        }
    }

    /**
     * Pod refresh, work checks, uploads and the bell run only when connected. Uploads start only
     * if the queue is non-empty, and recent files load only on Home with StayPuller in use.
     */
    override fun onResume() {
        super.onResume()
        version += 1
        Updater.checkSoon(this)
        resumeSignIn()
        if (store.connected()) {
            refreshPod()
            Work.checkNow(this)
            if (UploadQueue.size(this) > 0) Work.startUploads(this)
            ClaudeWorker.resumePending(this)
            refreshBell()
            if (screen == Screen.Home && store.usingStayPuller()) loadRecentFiles()
        }
    }

    fun startScan() {
        if (!store.connected()) { message = "Sign in first."; return }
        // Full scanner mode (1), PDF result (102).
        val options = GmsDocumentScannerOptions.Builder()
            .setScannerMode(1)
            .setGalleryImportAllowed(true)
            .setResultFormats(102)
            .build()
        // The flag is set before the async request so that a second call made while the request is
        // pending returns here.
        if (scanInFlight) return
        scanInFlight = true
        GmsDocumentScanning.getClient(options).getStartScanIntent(this)
            .addOnSuccessListener { sender: IntentSender ->
                returningFromOwnScreen = true
                scanLauncher.launch(IntentSenderRequest.Builder(sender).build())
            }
            .addOnFailureListener {
                scanInFlight = false
                message = "The scanner couldn't start: ${it.message}"
            }
    }

    /**
     * The time uses dots because saveScan would turn a colon into a dash.
     */
    fun defaultScanName(): String =
        "Scan " + SimpleDateFormat("yyyy-MM-dd 'at' HH.mm.ss", Locale.getDefault()).format(Date())

    fun saveScan(uri: Uri, name: String) {
        // pendingScan is cleared at once, before the copy runs; a failed save is then reported
        // only through message.
        pendingScan = null
        // Characters not allowed in file names become dashes.
        val stripped = Regex("[/\\\\:*?\"<>|]").replace(name.trim(), "-").removeSuffix(".pdf")
        // For example, "Receipt: May/June.pdf" becomes "Receipt- May-June", and a name of just
        // ".pdf" strips to empty and falls back to defaultScanName.
        val clean = if (stripped.isEmpty()) defaultScanName() else stripped
        lifecycleScope.launch {
            try {
                // claudeActive is read once, so the same value decides both the thumbnail render
                // and the ClaudeWorker enqueue.
                val claude = store.claudeActive()
                val id = UUID.randomUUID().toString()
                // The random id names both the PDF and its JPEG. It is also the UploadItem id and
                // the ClaudeWorker key, which ties the three together.
                val file = withContext(Dispatchers.IO) {
                    val dir = File(filesDir, "scans").apply { mkdirs() }
                    val pdf = File(dir, "$id.pdf")
                    // A null stream becomes an IOException, so it reaches the catch below like any
                    // other failure.
                    val input = contentResolver.openInputStream(uri) ?: throw IOException("Can't read $clean.pdf")
                    input.use { source -> FileOutputStream(pdf).use { source.copyTo(it) } }
                    if (claude) renderThumbnail(pdf, File(dir, "$id.jpg"))
                    pdf
                }
                UploadQueue.add(this@MainActivity, listOf(UploadItem(file.path, "Scans/$clean.pdf", false, id)))
                if (claude) ClaudeWorker.enqueue(this@MainActivity, id)
                store.log("Scanned \"$clean.pdf\" \u2014 saving to Scans")
                message = "Saving \"$clean.pdf\" to Storage Pod/Scans"
            } catch (e: Exception) {
                message = "Couldn't save the scan: ${e.message}"
            }
        }
    }

    /** Renders the first page of [pdf] as a 480 px wide JPEG into [out] and returns the page count. */
    @Throws(IOException::class)
    internal fun renderThumbnail(pdf: File, out: File): Int =
        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                renderer.openPage(0).use { page ->
                    val bitmap = Bitmap.createBitmap(
                        480,
                        (480f * page.height / page.width).toInt().coerceIn(1, 2000),
                        Bitmap.Config.ARGB_8888,
                    )
                    // White background
                    bitmap.eraseColor(-1)
                    // The bitmap keeps the page's aspect ratio at a width of 480, clamped to
                    // 1..2000 tall: a 612 x 792 page gives 621, and a page ten times taller than
                    // wide would give 4800, capped at 2000.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    FileOutputStream(out).use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                        // sync forces the JPEG bytes to storage before the stream closes.
                        stream.fd.sync()
                    }
                    // Recycling frees the pixel memory now instead of waiting for garbage
                    // collection.
                    bitmap.recycle()
                }
                // The page count is the method's result; saveScan discards it.
                renderer.pageCount
            }
        }

    fun discardScan() {
        pendingScan = null
    }

    // The token is revoked on a background thread after the local sign-out.
    fun signOut() {
        // Server and token are captured before clearStayPuller, so the revoke below still has
        // them.
        signInJob?.cancel()
        val server = store.stayPullerServer
        val token = store.stayPullerToken()
        store.clearStayPuller()
        signIn = SignIn.Idle
        showSettings = false
        if (server != null && token != null) Thread { StayPuller.revoke(server, token) }.start()
    }

    fun openConnectionsPage() {
        // Falls back to StayPuller.serverUrl when no server is stored.
        val server = store.stayPullerServer ?: StayPuller.serverUrl
        openInBrowser("$server/connections")
    }

    fun openInBrowser(url: String) {
        // Set before the browser opens, so the later resume counts as a return from this
        // activity's own screen.
        returningFromOwnScreen = true
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

}
