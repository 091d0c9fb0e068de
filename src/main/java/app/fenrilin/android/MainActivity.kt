/*
 * Holds the app's UI state as Compose-observable properties on the activity, so composables read
 * and write them directly and recompose when they change. The settings, ask, account, shared and
 * tidbits flags are views over the single `screen` value, so at most one of those screens shows at
 * a time and turning one on replaces the other. Launchers registered as fields receive results
 * from the file picker, the document creator, the document scanner and permission prompts, and
 * turn them into state changes or background work. Network refreshes run on lifecycleScope, do
 * their I/O on Dispatchers.IO and write results back on the main thread.
 */
package app.fenrilin.android

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.ContactsContract
import android.provider.Settings
import android.webkit.MimeTypeMap
import app.fenrilin.android.currentPdf as loadCurrentPdf
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

  companion object {
    const val ACTION_ASK = "app.fenrilin.android.ASK"
    const val ACTION_CONTACT = "app.fenrilin.android.CONTACT"
    const val ACTION_REMINDER = "app.fenrilin.android.REMINDER"
    const val ACTION_SCAN = "app.fenrilin.android.SCAN"
    const val EXTRA_REMINDER = "reminderId"
    private const val STATE_FILES_DIR = "filesDir"
    private const val STATE_PENDING_SCAN = "pendingScan"
    private const val STATE_SCAN_IN_FLIGHT = "scanInFlight"
    private const val STATE_SCREEN = "screen"
    const val TOKEN_URL = "https://github.com/settings/personal-access-tokens/new"

    @Volatile
    var visible = false
  }

  /** A screen's data as it loads: the value, whether a fetch is running, and the problem met. */
  data class Loaded<T>(
    val value: T? = null,
    val problem: String? = null,
    val loading: Boolean = false,
  )

  /** The Ask screen: the question, its answer and sources, a request in flight, or the error. */
  data class AskState(
    val query: String = "",
    val answer: AskAnswer? = null,
    val sources: List<IndexEntry> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val answering: Boolean = false,
  )

  /** The in-app PDF viewer: what is shown, and the file once fetched, its notice or the error. */
  data class Viewer(
    val scanId: String,
    val title: String,
    val fileName: String = "",
    val file: File? = null,
    val label: String? = null,
    val error: String? = null,
  )

  /** The pay sheet: a payment found in a scan, and the reminder it came from, if any. */
  data class PayTarget(val title: String, val reminder: Reminder?, val payment: PaymentInfo)

  /** Files from other apps waiting for a folder in the pod; conversate picks the remembered one. */
  data class SavePrompt(val files: List<Sharing.Incoming>, val conversate: Boolean)

  /** Text (and maybe a file) shared from another app, waiting to become a tidbit. */
  data class TidbitPrompt(val text: String, val title: String, val file: Sharing.Incoming? = null)

  /** Where the StayPuller device-code sign-in stands. */
  sealed interface SignIn {
    object Idle : SignIn
    object Starting : SignIn
    class Code(val code: StayPuller.DeviceCode) : SignIn
    object NeedsPod : SignIn
    class Failed(val message: String) : SignIn
  }

  private var drawingId: String? = null
  private var returningFromOwnScreen = false
  private var scanInFlight = false
  private var signInJob: Job? = null
  lateinit var store: Store
  private var tidbitFileToSave: Tidbit? = null

  // Bump this to force the UI to re-read a preference that isn't held in state.
  var version by mutableIntStateOf(0)
  var message: String? by mutableStateOf(null)
  // A document scan waiting to be filed: the scanner hands its PDF here.
  var pendingScan: Uri? by mutableStateOf(null)
  var showFolderBrowser by mutableStateOf(false)
  var showStorageExplainer by mutableStateOf(false)
  var screen by mutableStateOf(Screen.Home)

  // Turning a screen off only goes back Home if that screen is the one showing.
  private fun flag(s: Screen, on: Boolean) {
    var target = s
    // Example: while Ask is showing, setting showSettings to false leaves Ask in place, setting
    // showAsk to false returns to Home, and setting showSettings to true replaces Ask outright.
    if (!on) {
      if (screen != s) return
      target = Screen.Home
    }
    screen = target
  }

  var showSettings: Boolean
    get() = screen == Screen.Settings
    set(v) = flag(Screen.Settings, v)

  var openReminder: String? by mutableStateOf(null)
  var payTarget: PayTarget? by mutableStateOf(null)
  var viewer: Viewer? by mutableStateOf(null)

  var showAsk: Boolean
    get() = screen == Screen.Ask
    set(v) = flag(Screen.Ask, v)

  var bell: Bell? by mutableStateOf(null)
  var showBell by mutableStateOf(false)
  var showPodStatus by mutableStateOf(false)

  /**
   * Does nothing unless both a server and a token are stored. A null fetch result leaves the
   * previous bell in place rather than clearing it, and the assignment runs back on
   * lifecycleScope's main dispatcher, so the state is written on the UI thread.
   */
  fun refreshBell() {
    val server = store.stayPullerServer ?: return
    val token = store.stayPullerToken() ?: return
    lifecycleScope.launch {
      val b = withContext(Dispatchers.IO) { freshBell(server, token) } ?: return@launch
      bell = b
    }
  }

  fun openWebPath(path: String) {
    val server = store.stayPullerServer ?: return
    returningFromOwnScreen = true
    // The path is appended to the server string as it stands, so one of the two must supply the
    // separator between them.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(server + path)))
  }

  var showAccount: Boolean
    get() = screen == Screen.Account
    set(v) = flag(Screen.Account, v)

  var showShared: Boolean
    get() = screen == Screen.Shared
    set(v) = flag(Screen.Shared, v)

  var sharePrompt: SharePrompt? by mutableStateOf(null)
  var savePrompt: SavePrompt? by mutableStateOf(null)
  var saveError: String? by mutableStateOf(null)
  var tidbitPrompt: TidbitPrompt? by mutableStateOf(null)
  var tidbitBusy by mutableStateOf(false)

  var showTidbits: Boolean
    get() = screen == Screen.Tidbits
    set(v) = flag(Screen.Tidbits, v)

  var tidbits: List<Tidbit>? by mutableStateOf(null)
  var tidbitsError: String? by mutableStateOf(null)
  var tidbitOpen: Tidbit? by mutableStateOf(null)
  var tidbitSharing: Tidbit? by mutableStateOf(null)
  var tidbitShare: TidbitShare? by mutableStateOf(null)
  var tidbitShareError: String? by mutableStateOf(null)

  private val tidbitPicker = registerForActivityResult(
    ActivityResultContracts.GetContent(),
  ) { uri ->
    if (uri != null) {
      // Only the first incoming file is added, even though incoming is given a list.
      Sharing.incoming(this, listOf(uri)).firstOrNull()?.let { addTidbitFile(it) }
    }
  }

  private val tidbitSaver = registerForActivityResult(
    ActivityResultContracts.CreateDocument("*/*"),
  ) { uri ->
    val file = tidbitFileToSave
    // The account is checked before the URI, so with no account the chosen document is dropped. A
    // cancelled picker (null uri) or no pending tidbit also leads to no save.
    val (server, token) = account() ?: return@registerForActivityResult
    if (uri != null && file != null) {
      lifecycleScope.launch { app.fenrilin.android.tidbitSaver(this@MainActivity, server, token, file, uri) }
    }
  }

  var shareBusy by mutableStateOf(false)
  var shareError: String? by mutableStateOf(null)
  var ask by mutableStateOf(AskState())

  /**
   * SharedPreferences holds registered listeners only weakly, so keeping this one in a field keeps
   * it alive for as long as it stays registered.
   */
  private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> version += 1 }

  private val scanLauncher = registerForActivityResult(
    ActivityResultContracts.StartIntentSenderForResult(),
  ) { result ->
    scanInFlight = false
    if (result.resultCode != RESULT_OK) return@registerForActivityResult
    val uri = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pdf?.uri
      ?: return@registerForActivityResult
    // Set only on success with a PDF URI, so a scan that yields no PDF files nothing.
    pendingScan = uri
  }

  private val legacyStoragePermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { allowed -> if (allowed) showFolderBrowser = true }

  /**
   * The result is ignored, and the callback exists only so the request can be launched;
   * notifications simply stay off if the user refuses.
   */
  internal val notificationPermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) {}

  var signIn: SignIn by mutableStateOf<SignIn>(SignIn.Idle)
  var shares: StayPuller.Shares? by mutableStateOf(null)
  var sharesProblem: String? by mutableStateOf(null)
  var sharesLoading by mutableStateOf(false)

  var plan by mutableStateOf("free")

  var recentFiles by mutableStateOf(Loaded<List<StayPuller.PodEntry>>())
  var filesDir by mutableStateOf("")
  var filesSort by mutableStateOf("name")
  var files by mutableStateOf(Loaded<StayPuller.Listing>())
  var allScans by mutableStateOf(Loaded<StayPuller.Listing>())
  var collections by mutableStateOf(Loaded<List<StayPuller.Collection>>())
  var openCollection: String? by mutableStateOf(null)
  var collection by mutableStateOf(Loaded<StayPuller.CollectionDetail>())

  var openingPath: String? by mutableStateOf(null)

  var checkingForUpdate by mutableStateOf(false)



/*
 * Keeps the screen's state for a list of saved items and a drawing editor in Compose state slots,
 * and runs every server call for them off the main thread. Each action takes the server and token
 * pair from account(), launches on lifecycleScope, does network or file work on Dispatchers.IO,
 * then writes results back into message and the state fields. Writes go through tidbitCall or
 * addTidbitCall, which report success or the error and then call refreshTidbits so the list
 * reflects the change. Drawing edits are driven by scribbleId, scribbling and drawingDoc:
 * newDrawing or openDrawing set them, and saveDrawing reads and clears them.
 */



    /** If a drawing is being edited, the Tidbits item id to save back to (null = new). */
    private var scribbleId: String? = null
    var scribbleSave: (() -> Unit)? = null

    /**
     * tidbitEditing holds the item whose edit form is open; editTidbit clears it only after a
     * successful save, so a failed save keeps the form and its input.
     */
    private val tidbitEditingState = mutableStateOf<Tidbit?>(null)
    private val tidbitWritingState = mutableStateOf(false)
    private val tidbitAddMenuState = mutableStateOf(false)
    private val scribblingState = mutableStateOf(false)
    private val drawingDocState = mutableStateOf<DrawingDoc?>(null)
    private val drawingTitleState = mutableStateOf("")

    // Observable accessors over the mutableStateOf-backed slots.
    var tidbitEditing: Tidbit?
        get() = tidbitEditingState.value
        set(v) { tidbitEditingState.value = v }
    var tidbitWriting: Boolean
        get() = tidbitWritingState.value
        set(v) { tidbitWritingState.value = v }
    var tidbitAddMenu: Boolean
        get() = tidbitAddMenuState.value
        set(v) { tidbitAddMenuState.value = v }
    var scribbling: Boolean
        get() = scribblingState.value
        set(v) { scribblingState.value = v }
    var drawingDoc: DrawingDoc?
        get() = drawingDocState.value
        set(v) { drawingDocState.value = v }
    var drawingTitle: String
        get() = drawingTitleState.value
        set(v) { drawingTitleState.value = v }

    /** Re-fetch the account's Tidbits. */
    fun refreshTidbits() {
        // Without an account this returns silently, leaving tidbits and tidbitsError unchanged.
        val (server, token) = account() ?: return
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { TidbitsApi.list(server, token) }
            // On success the new list replaces tidbits and clears tidbitsError; otherwise only the
            // error is stored, so the previous list stays in place next to it.
            r.value?.let { tidbits = it; tidbitsError = null }
                ?: run { tidbitsError = r.error }
        }
    }

    /** Run a tidbit write, then re-list (or surface the error). */
    private fun <T> tidbitCall(ok: String, call: (String, String) -> Res<T>,
                               after: (T) -> Unit = {}) {
        // Unlike refreshTidbits, a missing account is reported through message instead of being
        // ignored.
        val (server, token) = account() ?: run {
            message = "Sign in to your StayPuller account (Account) to use Tidbits."
            return
        }
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { call(server, token) }
            // On success the steps run in this order: message becomes ok, after receives the value
            // only if it is non-null, then the list reloads. On error both after and the refresh
            // are skipped.
            if (r.error == null) { message = ok; r.value?.let(after); refreshTidbits() } else { message = r.error }
        }
    }

    /** Fetch a tidbit's full text and hand it to [done]. */
    fun loadFullTidbit(t: Tidbit, done: (Tidbit) -> Unit) {
        val (server, token) = account() ?: return
        lifecycleScope.launch {
            val full = withContext(Dispatchers.IO) { TidbitsApi.full(server, token, t.id) }
            // A failed fetch is dropped, so done is never called and nothing is reported.
            full.value?.let(done)
        }
    }

    /** Copy a tidbit's text to the clipboard, loading the full text first if it is cut short. */
    fun copyTidbit(t: Tidbit, full: String? = null) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val set: (String) -> Unit = { cm.setPrimaryClip(ClipData.newPlainText("Tidbit", it)); message = "Copied." }
        when {
            full != null -> set(full)
            t.more -> loadFullTidbit(t) { set(it.text) }
            else -> set(t.text)
        }
    }

    /** Shared add-a-tidbit path (text, paste, file import). */
    private fun addTidbitCall(text: String, title: String, file: Pair<String, ByteArray>?,
                              ok: String, onDone: () -> Unit = {}) {
        val (server, token) = account() ?: run {
            message = "Sign in to your StayPuller account (Account) to use Tidbits."
            return
        }
        lifecycleScope.launch {
            // uploadTidbit yields an error string or null; null counts as success, and onDone runs
            // before the refresh.
            val err = withContext(Dispatchers.IO) { sendTidbit(server, token, text, title, file) }
            if (err == null) { message = ok; onDone(); refreshTidbits() } else { message = err }
        }
    }

    /**
     * Empty title and no file, so the new item is text only.
     */
    fun addTidbitText(text: String) = addTidbitCall(text, "", null, "Added to your Tidbits.")

    /** Start a new drawing. */
    fun newDrawing() { drawingDoc = DrawingDoc.blank(); drawingTitle = ""; scribbleId = null; scribbling = true }

    /** Open a saved drawing for editing. */
    fun openDrawing(t: Tidbit) {
        val (server, token) = account() ?: return
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { drawingResult(server, token, t) }
            val d = r.value
            // The editor opens only when a document came back; an empty saved title falls back to
            // the item's title. If d exists without a doc, its message is shown, or the default
            // text when that message is empty; if d is null, r.error is shown.
            if (d?.doc != null) {
                drawingDoc = d.doc; drawingTitle = d.title.ifEmpty { t.title }
                scribbleId = t.id; scribbling = true
            } else message = d?.message?.ifEmpty { "That picture can't be opened for editing." }
                ?: r.error
        }
    }

    fun saveDrawing(doc: DrawingDoc, title: String) {
        val (server, token) = account() ?: return
        val id = scribbleId
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { storeDrawing(id, server, token, title, doc) }
            if (r.error == null) {
                // A null id (after newDrawing) creates a new item; an id set by openDrawing
                // overwrites that item.
                message = if (id == null) "Scribble saved to your Tidbits." else "Drawing saved."
                // Only on success is the editor closed and the document dropped; on error both
                // stay, so the drawing is not lost.
                scribbling = false; showTidbits = true; drawingDoc = null; refreshTidbits()
            } else message = r.error
        }
    }

    /** Add a file as a tidbit (up to 5 MB). */
    private fun addTidbitFile(f: Sharing.Incoming) {
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) { readIncomingBytes(f) }
            when {
                bytes == null -> message = "Couldn't read ${f.name}."
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size
                // passes, and one byte more is refused.
                bytes.size > 5 * 1024 * 1024 -> message = "That file is too big for a tidbit (over 5 MB)."
                else -> addTidbitCall("", "", f.name to bytes, "Added to your Tidbits.")
            }
        }
    }

    /** Open Android's file picker to choose something to turn into a tidbit. */
    fun pickTidbitFile() { tidbitPicker.launch("*/*") }

    /** Paste from the clipboard into a new tidbit. */
    fun pasteTidbit() {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used; coerceToText turns non-text items into text, and
        // trimming makes a whitespace-only clip count as empty.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
        if (text.isEmpty()) message = "The clipboard is empty."
        else addTidbitText(text)
    }

    fun editTidbit(t: Tidbit, title: String, text: String) =
        tidbitCall("Saved.", { s, k -> TidbitsApi.edit(s, k, t.id, title, text) }, { tidbitEditing = null })

    /**
     * No after callback, so only the message and refresh follow; the 30-day wording is just the
     * message text.
     */
    fun trashTidbit(t: Tidbit) =
        tidbitCall("Moved to the trash. It is removed after 30 days.", { s, k -> TidbitsApi.trash(s, k, t.id) })

/**
 * Hosts the Compose UI and holds its screen state; Tidbit, Ask and link actions run network calls
 * on the IO dispatcher through lifecycleScope, then write the results back into Compose state on
 * the main thread.
 */




    /**
     * tidbitCall gets the confirmation text and a lambda that receives the server and token and
     * unshares this Tidbit by its id.
     */
    fun stopSharingTidbit(t: Tidbit) {
        tidbitCall("Sharing stopped.", { server, token -> TidbitsApi.unshare(server, token, t.id) })
    }

    fun shareTidbit(t: Tidbit, timer: String, pin: String) {
        // When account() gives null, the method returns before anything is marked busy.
        val (server, token) = account() ?: return
        tidbitBusy = true
        tidbitShareError = null
        lifecycleScope.launch {
            // Only the request runs on IO; the assignments after withContext resume on
            // lifecycleScope's main dispatcher, and the coroutine is cancelled when the activity
            // is destroyed.
            val r = withContext(Dispatchers.IO) { TidbitsApi.share(server, token, t.id, timer, pin) }
            tidbitBusy = false
            val share = r.value
            // A non-null value is kept as the share; otherwise r.error is shown.
            if (share != null) tidbitShare = share else tidbitShareError = r.error
        }
    }

    fun sendTidbitLink(url: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, "Send the link"))
    }

    // Only web links are opened.
    fun openLink(text: String) {
        // Trimming lets text with surrounding spaces still parse to an http or https scheme; any
        // other scheme is ignored.
        val uri = Uri.parse(text.trim())
        if (uri.scheme == "http" || uri.scheme == "https") {
            // Set before leaving so that the next onStart can tell this return apart from a fresh
            // launch.
            returningFromOwnScreen = true
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    fun saveTidbitFile(t: Tidbit) {
        tidbitFileToSave = t
        // The suggested file name falls back to "tidbit" when the Tidbit has no file name.
        tidbitSaver.launch(t.file.ifEmpty { "tidbit" })
    }

    fun addTidbit() {
        // Without a pending prompt there is nothing to add.
        val p = tidbitPrompt ?: return
        val server = store.stayPullerServer
        val device = store.stayPullerToken()
        // Both the server and the device token are needed; if either is missing, control falls
        // through to the sign-in message.
        if (server != null && device != null) {
            tidbitBusy = true
            lifecycleScope.launch {
                val error = withContext(Dispatchers.IO) {
                    addTidbitFromPrompt(p, server, device)
                }
                tidbitBusy = false
                if (error == null) {
                    message = "Added to your Tidbits."
                    // The prompt is cleared and the list refreshed only on success; on error the
                    // prompt stays open.
                    tidbitPrompt = null
                    refreshTidbits()
                } else {
                    message = error
                }
            }
            return
        }
        message = "Sign in to your StayPuller account (Account) to use Tidbits."
        tidbitPrompt = null
    }


    fun askQuestion(question: String) {
        val q = question.trim()
        if (q.isEmpty()) return
        val server = store.stayPullerServer
        val device = store.stayPullerToken()
        if (server != null && device != null) {
            // The busy state shows the trimmed question; the AskState that askServer returns later
            // replaces it whole.
            ask = AskState(q, busy = true)
            lifecycleScope.launch {
                ask = withContext(Dispatchers.IO) { askServer(server, device, q) }
            }
            return
        }
        // When the user is not signed in, the question is kept with an error, so busy stays false.
        ask = AskState(q, error = "Ask works through your StayPuller account. Sign in to StayPuller in Settings.")
    }

    fun rebuildIndex() {
        // The status is written before the worker is queued, so it reads "Updating…" from the
        // start.
        store.prefs.edit().putString("indexStatus", "Updating\u2026").apply()
        IndexRebuildWorker.enqueue(this, true)
    }

    var previewScan by mutableStateOf<String?>(null)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = Store(this)
        // Registered here and unregistered in onDestroy on the same prefs, so the pair stays
        // balanced.
        store.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // Arm the background checks and make sure the search index exists.
        Work.scheduleChecks(this)
        IndexRebuildWorker.ensureBuilt(this)

        if (savedInstanceState != null) {
            returningFromOwnScreen = true
            pendingScan = savedInstanceState.getString(STATE_PENDING_SCAN)?.let { Uri.parse(it) }
            scanInFlight = savedInstanceState.getBoolean(STATE_SCAN_IN_FLIGHT)
            // A stored name not found in Screen.entries, or a missing one, falls back to
            // Screen.Home.
            screen = savedInstanceState.getString(STATE_SCREEN)?.let { name ->
                Screen.entries.firstOrNull { it.name == name } ?: Screen.Home
            } ?: Screen.Home
            filesDir = savedInstanceState.getString(STATE_FILES_DIR) ?: ""
        }

        setContent { FenriLinApp(this) }
    }

    override fun onStop() {
        visible = false
        super.onStop()
    }

    override fun onDestroy() {
        store.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }
    /**
     * These keys must match the ones onCreate reads when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PENDING_SCAN, pendingScan?.toString())
        outState.putBoolean(STATE_SCAN_IN_FLIGHT, scanInFlight)
        outState.putString(STATE_SCREEN, screen.name)
        outState.putString(STATE_FILES_DIR, filesDir)
    }

    // A new intent for the running activity is handled the same way as the launch intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the later intent lookup see this new intent rather than the original
        // launch intent.
        setIntent(intent)
        // Posting defers handling until the decor view's message queue runs it.
        window.decorView.post { handleLaunchIntent() }
    }

    override fun onStart() {
        super.onStart()
        // Each start marks the activity visible and posts the launch intent handling again.
        visible = true
        // Handle the launch intent once the window is up.
        window.decorView.post { handleLaunchIntent() }
    }

/*
 * Holds the app's main screen state and the actions behind it: sign-in and sign-out, handling of
 * incoming intents, and document scanning. handleLaunchIntent sorts an incoming intent by action,
 * then sets screen flags, builds a prompt or posts a message, and swaps in a plain intent so the
 * same request is not handled twice. startScan launches the ML Kit scanner through scanLauncher,
 * and saveScan later takes a scanned PDF URI, copies it into app storage, renders a thumbnail,
 * records the scan and queues the upload. The returningFromOwnScreen and scanInFlight flags are shared across these
 * paths.
 */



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
        store.pendingSignIn = null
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

            ACTION_REMINDER -> {
                openReminder = intent.getStringExtra(EXTRA_REMINDER)
                showSettings = false
                setIntent(Intent(this, MainActivity::class.java))
                return
            }
            ACTION_SCAN, ACTION_ASK -> {
                setIntent(Intent(this, MainActivity::class.java))
                // The intent is replaced before the connection check, so a request refused for
                // lack of sign-in is still used up.
                if (!store.connected()) { message = "Sign in first."; return }
                // A SCAN request starts the scanner only when no scan is waiting and none is being
                // launched, so repeating the shortcut does not stack scanners.
                if (action == ACTION_SCAN) { if (pendingScan == null && !scanInFlight) startScan(); return }
                showSettings = false; showAccount = false; viewer = null; payTarget = null
                showAsk = true
                return
            }

            ACTION_CONTACT -> { setIntent(Intent(this, MainActivity::class.java)); return }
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (single != null) uris.add(single)
        } else {
            val many =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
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
                // claudeActive is read once, so the same value decides both the record's reading
                // state and the ClaudeWorker enqueue.
                val claude = store.claudeActive()
                val id = UUID.randomUUID().toString()
                // The random id names both the PDF and its JPEG. It is also the UploadItem id and
                // the ClaudeWorker key, which ties the three together. saveScanFile also renders
                // the thumbnail and records the scan.
                val file = withContext(Dispatchers.IO) { saveScanFile(this@MainActivity, id, uri, clean, claude) }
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
                    bitmap.eraseColor(Color.WHITE)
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
                // The page count is the method's result; saveScanFile records it.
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

/*
 * Carries a sign-in through StayPuller's device-code flow, then waits for a storage pod, in
 * coroutines tied to the activity's lifecycle. resumeSignIn restarts whichever stage the saved
 * state in store points to. runSignIn gets or resumes a code, saves it as pendingSignIn, polls
 * until approval and then hands off to waitForPod. waitForPod saves the pod, clears the legacy
 * token and calls afterConnect. All three read and write store, and signInJob keeps two flows from
 * running at once.
 */


    /**
     * Picks up a sign-in that was left pending: waits for a pod if
     * StayPuller is already in use, otherwise goes back to polling the
     * saved code.
     */
    private fun resumeSignIn() {
        if (store.connected()) return
        val active = signInJob
        if (active != null && active.isActive) return

        val pending = store.pendingSignIn
        // When store reports StayPuller in use, this branch wins over a pending code, and the
        // pending code is left in store.
        if (store.usingStayPuller()) {
            signIn = SignIn.NeedsPod
            signInJob = lifecycleScope.launch { waitForPod() }
        } else if (pending != null) {
            signIn = SignIn.Code(pending)
            signInJob = lifecycleScope.launch { runSignIn(pending) }
        }
    }

    /**
     * Runs the device-code flow: fetch a code, have the user approve
     * it in the browser, poll until StayPuller approves it, then wait
     * for the pod. Gives up after three codes.
     *
     * Resuming goes straight to polling, without opening the browser
     * again.
     */
    private suspend fun runSignIn(resume: StayPuller.DeviceCode? = null) {
        var code: StayPuller.DeviceCode? = resume
        var tries = 0
        // The count is checked before it is raised, so the body runs for tries 0, 1 and 2: at most
        // three codes, and a resumed code counts as the first.
        while (tries++ < 3) {
            val fresh = code == null
            val current = code ?: try {
                withContext(Dispatchers.IO) {
                    requestDeviceCode()
                }
            } catch (error: IOException) {
                signIn = SignIn.Failed(error.message ?: "Couldn't start the sign-in.")
                return
            }
            // Clearing code makes every later round request a fresh code and open the browser for
            // it.
            code = null

            store.pendingSignIn = current
            signIn = SignIn.Code(current)
            if (fresh) openInBrowser(current.completeUrl)

            // Each SlowDown adds five seconds for this code only, so an intervalSec of 5 becomes a
            // 10 second wait after one SlowDown.
            var interval = current.intervalSec
            while (System.currentTimeMillis() < current.expiresAtMs) {
                delay(interval * 1000L)
                val poll = try {
                    withContext(Dispatchers.IO) { pollReply(current) }
                } catch (_: IOException) {
                    // A failed poll is retried while the code lasts.
                    continue
                }
                when (poll) {
                    is StayPuller.Poll.Approved -> {
                        store.setStayPuller(StayPuller.serverUrl, poll.deviceToken)
                        waitForPod()
                        return
                    }
                    StayPuller.Poll.Pending -> Unit
                    StayPuller.Poll.SlowDown -> interval += 5
                    StayPuller.Poll.Denied -> {
                        store.pendingSignIn = null
                        signIn = SignIn.Failed("The sign-in was denied on accounts.example.")
                        return
                    }
                    // This leaves only the polling loop, as reaching expiresAtMs does, so the
                    // outer loop asks for a new code if tries remain.
                    StayPuller.Poll.Expired -> break
                }
            }
        }
        store.pendingSignIn = null
        signIn = SignIn.Failed("That code expired. Try again.")
    }

    /**
     * Polls for the pod StayPuller holds, until it appears or the grant
     * is lost. Opens the connections page once while nothing is there.
     */
    private suspend fun waitForPod() {
        // With no saved server or token there is nothing to poll, so it returns and leaves the
        // sign-in state as it was.
        val server = store.stayPullerServer ?: return
        val token = store.stayPullerToken() ?: return
        var prompted = false

        while (true) {
            try {
                // A null result means no pod yet, so control falls through to the prompt and the
                // wait.
                fetchPod(server, token)?.let { pod ->
                    store.setPod(pod.provider, pod.place, pod.driveId)
                    if (pod.email.isNotEmpty()) store.email = pod.email
                    store.clearLegacyToken()
                    signIn = SignIn.Idle
                    afterConnect()
                    return
                }
            } catch (lost: StayPuller.Failure) {
                // A StayPuller.Failure ends the loop and drops the stored grant, while an
                // IOException only waits and retries.
                store.clearStayPuller()
                signIn = SignIn.Failed(lost.message ?: "You're signed out of StayPuller.")
                return
            } catch (_: IOException) {
                // Retried below.
            }

            if (!prompted) {
                signIn = SignIn.NeedsPod
                openInBrowser("$server/connections")
                prompted = true
            }
            // There is no limit on rounds, so the loop ends only on a pod, a lost grant or the
            // cancellation of lifecycleScope.
            delay(5000)
        }
    }

/*
 * Holds the Compose-observable state behind the StayPuller screens and fills it from the network
 * without blocking the main thread. Most screens keep their data in a Loaded wrapper. The load
 * helper reads the credentials, marks the wrapper as loading, runs the fetch on Dispatchers.IO
 * inside lifecycleScope, and then writes back either the new value or the previous one with an
 * error message. Navigation should go through goTo, because it clears overlays and starts the
 * loader that matches the new screen.
 */



    /**
     * Returns null if either the server or the token is missing, and callers treat null as signed
     * out.
     */
    fun account(): Pair<String, String>? {
        val server = store.stayPullerServer ?: return null
        val token = store.stayPullerToken() ?: return null
        return Pair(server, token)
    }

    private fun <T> load(
        current: Loaded<T>,
        set: (Loaded<T>) -> Unit,
        fetch: (String, String) -> T,
    ) {
        // With no account, the state is replaced by a fresh Loaded that holds only the sign-in
        // message, so any previously shown value is dropped.
        val (server, token) = account() ?: run {
            set(Loaded(problem = "Sign in to your StayPuller account to see the files in your Storage Pod."))
            return
        }
        set(current.copy(problem = null, loading = true))
        lifecycleScope.launch {
            try {
                // Only IOException is caught. On failure the state snapshot taken before loading
                // comes back with the error message and loading set to false, so the old value
                // remains on screen.
                val result = withContext(Dispatchers.IO) { fetch(server, token) }
                set(Loaded(value = result))
            } catch (e: IOException) {
                set(current.copy(problem = e.message, loading = false))
            }
        }
    }

    fun loadShares() {
        val (server, token) = account() ?: run {
            sharesProblem = "Sign in to your StayPuller account to share files."
            return
        }
        sharesLoading = true
        lifecycleScope.launch {
            try {
                // The plan and the shares are fetched one after the other. If the plan fails, the
                // current plan is kept and the shares are still requested. The finally block clears
                // sharesLoading on both success and IOException.
                plan = withContext(Dispatchers.IO) { planOrFallback(this@MainActivity, server, token) }
                shares = withContext(Dispatchers.IO) { sharesOf(server, token) }
                sharesProblem = null
            } catch (e: IOException) {
                sharesProblem = e.message
            } finally {
                sharesLoading = false
            }
        }
    }

    fun openBilling() {
        // Falls back to StayPuller.serverUrl, so billing still opens when no server has been
        // stored.
        val server = store.stayPullerServer ?: StayPuller.serverUrl
        openInBrowser("$server/billing")
    }

    fun openShared() {
        goTo(Screen.Shared)
    }

    /** Switches screen, closing any overlay, and loads what the new screen shows. */
    fun goTo(s: Screen) {
        screen = s
        scribbling = false
        viewer = null
        payTarget = null
        when (s) {
            Screen.Shared -> loadShares()
            Screen.Files -> loadFiles(filesDir)
            Screen.AllScans -> loadAllScans()
            Screen.Collections -> {
                openCollection = null
                loadCollections()
            }
            // Any other screen switches without loading anything.
            Screen.Home -> loadRecentFiles()
            else -> {}
        }
    }

    /** Re-reads the pod from StayPuller and saves it if it changed. */
    private fun refreshPod() {
        val server = store.stayPullerServer ?: return
        val token = store.stayPullerToken() ?: return
        lifecycleScope.launch {
            // An IOException or a null pod result ends the refresh silently and leaves the stored
            // state untouched.
            val info = try {
                withContext(Dispatchers.IO) { StayPuller.pod(server, token) }
            } catch (e: IOException) {
                return@launch
            } ?: return@launch

            // An empty email from the server never overwrites the stored one. Incrementing version
            // is how observers learn that the stored data changed.
            if (info.email.isNotEmpty() && info.email != store.email) {
                store.email = info.email
                version++
            }
            // Only touch state when the pod actually moved.
            if (info.provider != store.podProvider
                || info.place != store.prefs.getString("podPlace", null)
                || info.driveId != (store.driveId ?: "")
            ) {
                // A stored driveId of null compares equal to an empty one from the server. After a
                // real change is saved, uploads are restarted, but only if the queue is non-empty.
                store.setPod(info.provider, info.place, info.driveId)
                version++
                if (UploadQueue.size(this@MainActivity) > 0) {
                    Work.startUploads(this@MainActivity, true)
                }
            }
        }
    }

    fun loadRecentFiles() {
        load(recentFiles, { recentFiles = it }) { s, t ->
            StayPuller.recentFiles(s, t, 10)
        }
    }

    fun loadFiles(dir: String, refresh: Boolean = false) {
        // Keep what is shown while reloading the same folder; start empty for another one.
        val current = if (files.value?.dir == dir) files else Loaded<StayPuller.Listing>()
        // Setting filesDir before the fetch means a later goTo(Screen.Files) reloads this same
        // folder.
        filesDir = dir
        load(current, { files = it }) { s, t ->
            StayPuller.listFiles(s, t, dir, filesSort, refresh = refresh)
        }
    }

    /**
     * Always lists the "Scans" folder sorted by date, whatever filesSort says.
     */
    fun loadAllScans(refresh: Boolean = false) {
        load(allScans, { allScans = it }) { s, t ->
            StayPuller.listFiles(s, t, "Scans", "date", true, refresh)
        }
    }

    fun loadCollections() {
        load(collections, { collections = it }) { s, t ->
            StayPuller.collections(s, t)
        }
    }

    fun showCollection(id: String?) {
        // Null closes the detail view without loading anything. Reopening the same id keeps the
        // shown detail while it reloads, in the same way loadFiles does.
        openCollection = id
        if (id == null) {
            return
        }
        val current = if (collection.value?.id == id) collection else Loaded<StayPuller.CollectionDetail>()
        load(current, { collection = it }) { s, t ->
            StayPuller.collection(s, t, id)
        }
    }

/*
 * Routes taps, searches, shares and saves between the UI and the pod, and starts each network step
 * in lifecycleScope with the blocking call moved to Dispatchers.IO. Each step reports its outcome
 * by setting message, shareError or saveError. Share and save confirmations check the typed text
 * first, and only valid input sets the busy state and launches work. Actions on shared files need
 * the credentials from account(), and they quietly do nothing when it returns null.
 */



    // ── Share ─────────────────────────────────────────────────────────────

    /** Where a tap on a pod file goes. PDFs open in the in-app viewer; other
     *  types hand off to a matching viewer app through a chooser. */
    fun openPodFile(path: String) {
        // A path with no '/' is used whole as the name.
        val name = path.substringAfterLast('/')
        if (name.endsWith(".pdf", ignoreCase = true)) {
            // A PDF already in the local scan list opens directly. Any other PDF gets a "pod:" key
            // and a title with the last four characters dropped, so "Lease.PDF" becomes "Lease".
            val own = store.scans().firstOrNull { it.path == path }
            if (own != null) openViewer(own) else openPdfAt("pod:$path", name.dropLast(4), path)
            return
        }
        // While one non-PDF download is in flight, further taps are ignored. The finally block
        // clears openingPath, so a failed open doesn't block later taps.
        if (openingPath != null) return
        openingPath = path
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadPodFile(this@MainActivity, name, path) }
                val uri = FileProvider.getUriForFile(this@MainActivity, packageName + ".files", file)
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
                    ?: "*/*"
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Set before startActivity, so the flag is already true when the chooser covers
                // this activity.
                returningFromOwnScreen = true
                startActivity(Intent.createChooser(view, name))
            } catch (_: ActivityNotFoundException) {
                message = "No app on this phone opens $name."
            } catch (_: Exception) {
                message = "Couldn't download $name. Check your connection."
            } finally {
                openingPath = null
            }
        }
    }

    /** Search the pod by name; done gets the results, or a message when there
     *  is no signed-in account. */
    fun searchPod(query: String, done: (List<StayPuller.PodFile>, String?) -> Unit) {
        val creds = account()
        // With no account, done is called at once and no coroutine is launched.
        if (creds == null) {
            done(emptyList(), "Sign in to your StayPuller account to share files.")
            return
        }
        val (base, token) = creds
        lifecycleScope.launch { app.fenrilin.android.searchPod(done, base, token, query) }
    }

    /** A pending share: files picked in the pod, or files shared in from
     *  other apps. */
    sealed interface SharePrompt {
        class InPod(
            val paths: List<String>,
            val names: List<String>,
        ) : SharePrompt

        class FromApps(val files: List<Sharing.Incoming>) : SharePrompt
    }

    fun confirmShare(emailsText: String, note: String) {
        val prompt = sharePrompt ?: return
        val emails = Sharing.splitEmails(emailsText)
        // An empty list after splitting means nothing usable was typed.
        if (emails.isEmpty()) {
            shareError = "Enter the email address of the person to share with."
            return
        }
        // Only the first bad address is named. The return inside let leaves confirmShare, so no
        // share starts.
        emails.firstOrNull { !Sharing.looksLikeEmail(it) }?.let {
            shareError = "$it is not a valid email address."
            return
        }
        // Busy is set and the old error cleared only after every address passes.
        shareBusy = true
        shareError = null
        lifecycleScope.launch { confirmShare(prompt, emails, note) }
    }

    fun confirmSave(folderText: String) {
        val prompt = savePrompt ?: return
        val files = prompt.files
        val folder = Sharing.cleanFolder(folderText)
        // A null from cleanFolder means the folder text was rejected, and nothing is launched.
        if (folder == null) {
            saveError = "Enter a folder, like Saved or Documents/Receipts."
            return
        }
        lifecycleScope.launch { saveConfirmedFiles(prompt, folder, files) }
    }

    // ── Shares ────────────────────────────────────────────────────────────

    /** Stop sharing a file; on success the share list is reloaded. */
    fun stopSharing(s: StayPuller.Shared) {
        // Without credentials the tap does nothing and shows no message.
        val (base, token) = account() ?: return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { stopShared(base, token, s) }
                message = "Sharing stopped. It's gone from their Shared Pod."
                // The list is reloaded only after the stop request returns without throwing.
                loadShares()
            } catch (e: IOException) {
                message = e.message
            }
        }
    }

    /** Save a file shared with us into our own pod. */
    fun saveSharedFile(s: StayPuller.Shared) {
        val (base, token) = account() ?: return
        // Shown before the request starts, so the user sees progress while the save runs.
        message = "Saving “${s.name}” to your Storage Pod…"
        lifecycleScope.launch {
            try {
                val where = withContext(Dispatchers.IO) { saveSharedAt(base, token, s) }
                message = "Saved to your Storage Pod: $where"
            } catch (e: IOException) {
                message = e.message
            }
        }
    }

    /** Download a file shared with us through the system downloader, which
     *  shows it in the notification shade and lands it in Downloads. */
    fun downloadSharedFile(s: StayPuller.Shared) {
        val (base, token) = account() ?: return
        // The request carries the bearer token so the system downloader can fetch the shared item
        // by its id. The file is saved under the shared name in public Downloads.
        val request = DownloadManager.Request(Uri.parse("$base/api/v1/shared/${s.id}/download"))
            .addRequestHeader("Authorization", "Bearer $token")
            .setTitle(s.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, s.name)
        // enqueue can throw, and runCatching turns that into a message instead of a crash.
        runCatching {
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }.onSuccess {
            message = "Downloading “${s.name}” to your Downloads folder."
        }.onFailure {
            message = "The download couldn't start: ${it.message}"
        }
    }

/*
 * Turns user actions from the UI into store updates, background work and intents for other apps.
 * Slow calls such as the update check, the drive lookup, saving a drive and connecting run on the
 * IO dispatcher inside lifecycleScope. They report back through message and version, which the UI
 * reads. Before opening another app's screen the activity sets returningFromOwnScreen, and it
 * clears the flag again if the launch throws, so the flag stays set only when something actually
 * opened.
 */


    /**
     * The checkingForUpdate guard makes repeat calls do nothing while a check is running. The
     * finally block always clears the guard and bumps version so readers redraw, even after an
     * IOException.
     */
    fun checkForUpdate() {
        if (checkingForUpdate) return
        checkingForUpdate = true
        lifecycleScope.launch {
            try {
                val installed = withContext(Dispatchers.IO) { runUpdate() }
                store.updateProblem = null
                // A null result from runUpdate gives the up-to-date message; any other value is shown
                // as the version being updated to.
                message = if (installed == null) {
                    "StayPuller ${BuildConfig.VERSION_NAME} is the newest version."
                } else {
                    "Updating to StayPuller $installed…"
                }
            } catch (e: IOException) {
                // On failure the exception text is kept in store.updateProblem as well as shown; a
                // successful check clears it.
                store.updateProblem = e.message
                message = e.message
            } finally {
                checkingForUpdate = false
                version++
            }
        }
    }

    fun showAddDrive() {
        // Without storage access, only the explainer flag is raised and no lookup starts.
        if (!FolderWatch.hasStorageAccess()) {
            showStorageExplainer = true
            return
        }
        // Server and token are read before the coroutine starts, so the IO block works with fixed
        // values.
        val server = store.stayPullerServer
        val token = store.stayPullerToken()
        lifecycleScope.launch {
            driveCandidates = withContext(Dispatchers.IO) {
                addDriveCandidates(server, token, this@MainActivity)
            }
        }
    }

    fun addDrive(c: Drives.Candidate, label: String) {
        // Clearing the candidates first closes the picker even when saving then fails.
        driveCandidates = null
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { registerDrive(c, label) }
                // The pod is reloaded after the label is saved; a null result leaves the store's
                // pod unchanged.
                withContext(Dispatchers.IO) { fetchPodInfo() }?.let {
                    store.setPod(it.provider, it.place, it.driveId)
                }
                version++
                val name = label.ifBlank { c.name }
                message = "\"$name\" is added. Your Storage Pod is kept on it whenever it is plugged in."
                // Queued uploads start right away: a queue size of 3 starts them, a size of 0
                // skips the call.
                if (UploadQueue.size(this@MainActivity) > 0) {
                    Work.startUploads(this@MainActivity, true)
                }
            } catch (e: IOException) {
                message = e.message ?: "Couldn't add the drive."
            }
        }
    }

    /**
     * Backed by Compose state, so assigning it recomposes its readers; null means no candidates to
     * show.
     */
    var driveCandidates: List<Drives.Candidate>? by mutableStateOf(null)

    internal fun afterConnect() {
        // From Android 13 (TIRAMISU), posting notifications needs this runtime permission; older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        Work.checkNow(this, true)
        IndexRebuildWorker.ensureBuilt(this)
    }

    fun connect(token: String, onResult: (String?) -> Unit) {
        // The callback is handed unchanged to the token check in Connect.kt, which runs in lifecycleScope and
        // so ends with the activity.
        lifecycleScope.launch { connect(onResult, token) }
    }

    fun setRenameScans(on: Boolean) {
        store.renameScans = on
    }

    fun setClaudeEnabled(on: Boolean) {
        store.claudeEnabled = on
    }

    fun openAskPage() {
        returningFromOwnScreen = true
        // The page comes from the configured server, falling back to StayPuller.serverUrl when none
        // is set.
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("${store.stayPullerServer ?: StayPuller.serverUrl}/ask")),
        )
    }

    fun addToContacts(scan: ScanRecord) {
        // Returns without marking anything when the scan has no contact JSON or it fails to parse.
        val json = scan.contact ?: return
        val contact = ScannedContact.fromJson(json) ?: return
        // Clear the offer whether or not this succeeds.
        store.updateScan(scan.id) { it.copy(contactHandled = true) }
        // ACTION_INSERT with the RawContacts content type opens a prefilled new-contact editor;
        // only non-empty simple fields are added as Insert extras.
        val intent = Intent(Intent.ACTION_INSERT).apply {
            type = ContactsContract.RawContacts.CONTENT_TYPE
            if (contact.name.isNotEmpty()) putExtra(ContactsContract.Intents.Insert.NAME, contact.name)
            if (contact.organization.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.COMPANY, contact.organization)
            }
            if (contact.jobTitle.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.jobTitle)
            }
            if (contact.address.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.POSTAL, contact.address)
            }
            // Each phone, email and website becomes its own Data row in the DATA list, all typed
            // as work. For example, two phones and one email give three rows.
            val rows = ArrayList<ContentValues>()
            contact.phones.forEach { phone ->
                rows += ContentValues().apply {
                    put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    )
                    put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                    )
                }
            }
            contact.emails.forEach { email ->
                rows += ContentValues().apply {
                    put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    )
                    put(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    put(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK,
                    )
                }
            }
            if (contact.website.isNotEmpty()) {
                rows += ContentValues().apply {
                    put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    )
                    put(ContactsContract.CommonDataKinds.Website.URL, contact.website)
                    put(
                        ContactsContract.CommonDataKinds.Website.TYPE,
                        ContactsContract.CommonDataKinds.Website.TYPE_WORK,
                    )
                }
            }
            putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, rows)
            // Come back here once the contact is saved.
            putExtra("finishActivityOnSaveCompleted", true)
        }
        returningFromOwnScreen = true
        // When no app handles the intent, startActivity throws: the flag is reset and the user is
        // told, but the scan stays marked contactHandled.
        runCatching { startActivity(intent) }.onFailure {
            returningFromOwnScreen = false
            message = "No contacts app was found to add ${contact.label}."
        }
    }

    /// Have Claude read the original again.
    fun readAgain(scan: ScanRecord) {
        val original = File(scan.file)
        // A missing or zero-length file counts as gone, and nothing is marked or queued.
        if (!original.isFile || original.length() == 0L) {
            message = "The original scan is no longer on the phone."
            return
        }
        // Mark it before enqueueing, so the list already says so.
        store.updateScan(scan.id) { it.copy(claude = "reading") }
        ClaudeWorker.enqueue(this, scan.id, true)
        // The title falls back to the file name minus ".pdf", so "bill.pdf" shows as "bill", the
        // same rule titleOf uses.
        message = "Claude is reading \"${scan.title.ifEmpty { scan.name.removeSuffix(".pdf") }}\" again"
    }

    /// Open a calendar app with a reminder already in it.
    fun addToCalendar(r: Reminder) {
        returningFromOwnScreen = true
        runCatching {
            startActivity(
                Reminders.calendarIntent(r, store.scan(r.scanId)?.path),
            )
        }.onFailure {
            returningFromOwnScreen = false
            message = "No calendar app was found."
        }
    }

    /**
     * Runs loadCurrentPdf on the IO dispatcher so file access stays off the main thread.
     */
    private suspend fun currentPdf(scan: ScanRecord): Pair<File, String?> =
        withContext(Dispatchers.IO) { loadCurrentPdf(scan) }

    private fun titleOf(scan: ScanRecord): String =
        scan.title.ifEmpty { scan.name.removeSuffix(".pdf") }

    fun openDocument(e: IndexEntry) {
        // A scan known to the store opens in the viewer; otherwise the PDF is opened from the
        // index entry's own id, title and path.
        store.scan(e.id)?.let(::openViewer) ?: openPdfAt(e.id, e.title, e.path)
    }

/*
 * Handles the activity's user actions: opening, sharing and printing scan PDFs, sending the user
 * to outside apps, closing reminders, and managing watched folders and upload settings. PDF work
 * runs in coroutines on lifecycleScope, and file fetching moves to Dispatchers.IO. The viewer
 * state is set at once and then replaced by a copy that carries either the PDF or an error. Each
 * launch of another app's screen first sets returningFromOwnScreen, and clears it again where the
 * launch is caught failing. Folder edits rewrite the whole list through store.saveFolders, then
 * ask Work to re-check or re-arm.
 */



    /** Show the viewer at once and fill in the file once it has been fetched. */
    private fun openPdfAt(id: String, title: String, path: String) {
        // The viewer shows before the download starts, named by the last path segment, so
        // "Scans/Rent.pdf" gives "Rent.pdf".
        viewer = Viewer(id, title, fileName = path.substringAfterLast('/'))
        lifecycleScope.launch {
            viewer = try {
                val file = withContext(Dispatchers.IO) { openPdfFile(this@MainActivity, id, path) }
                // If the viewer was set to null while downloading, copy on null leaves it null, so
                // the result is dropped.
                viewer?.copy(file = file)
            } catch (e: Exception) {
                viewer?.copy(error = "Couldn't download ${path.substringAfterLast('/')}. Check your connection.")
            }
        }
    }

    fun openViewer(scan: ScanRecord) {
        // Any open preview is cleared first, so it does not stay up under the viewer.
        previewScan = null
        viewer = Viewer(scan.id, titleOf(scan), fileName = scan.path?.substringAfterLast('/') ?: scan.name)
        lifecycleScope.launch {
            viewer = try {
                // currentPdf returns the file and a label as a pair, and both go into the viewer.
                val (file, label) = currentPdf(scan)
                viewer?.copy(file = file, label = label)
            } catch (e: Exception) {
                viewer?.copy(error = e.message ?: "The PDF couldn't be opened.")
            }
        }
    }

    /** Share the scan's current PDF under its file name. */
    fun shareScan(scan: ScanRecord) {
        lifecycleScope.launch {
            try {
                val file = currentPdf(scan).first
                sharePdf(file, scan.path?.substringAfterLast('/') ?: scan.name, titleOf(scan))
            } catch (e: Exception) {
                message = e.message ?: "The PDF couldn't be shared."
            }
        }
    }

    fun sharePdf(file: File, fileName: String, title: String) {
        // Only the latest shared copy is kept; characters not allowed in file names become dashes.
        val dir = File(cacheDir, "share").apply { mkdirs() }
        // Emptying the folder first removes the previous shared copy, so the cache holds only one
        // at a time.
        dir.listFiles()?.forEach { it.delete() }
        // For example, "Rent: May?.pdf" becomes "Rent- May-.pdf", and an empty name falls back to
        // "Scan.pdf".
        val safe = fileName.replace(Regex("[/\\\\:*?\"<>|]"), "-").ifEmpty { "Scan.pdf" }
        val out = File(dir, safe)
        file.copyTo(out, overwrite = true)

        // The authority is the package name plus ".files", so it must match the FileProvider
        // authority the app declares.
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", out)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        returningFromOwnScreen = true
        startActivity(Intent.createChooser(send, "Share \"$title\""))
    }

    /** Hand the file to the system print service. */
    fun printPdf(file: File, title: String) {
        // The adapter streams the file's bytes unchanged, with no page layout of its own.
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                // A cancelled layout must be reported through the callback, or the print job waits
                // for an answer.
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                    return
                }
                val info = PrintDocumentInfo.Builder(title)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()
                // The true argument reports that the layout changed, so the print framework goes
                // on to request a write.
                callback.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                try {
                    // The whole file is written whatever pages were asked for, which is why every
                    // page is reported as written.
                    file.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
                    }
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    // A failed copy reports its message instead of throwing, so the print service
                    // can show the failure.
                    callback.onWriteFailed(e.message)
                }
            }
        }
        returningFromOwnScreen = true
        // Passing null attributes lets the print dialog choose its defaults.
        getSystemService(PrintManager::class.java)?.print(title, adapter, null)
    }

    /** Close settings and show the pay sheet for this payment. */
    fun openPay(title: String, reminder: Reminder?, payment: PaymentInfo) {
        showSettings = false
        payTarget = PayTarget(title, reminder, payment)
    }

    /** Open the payment link in a browser; nothing happens for an empty link. */
    fun openPaymentSite(url: String) {
        val clean = PaymentInfo.normalizeUrl(url)
        if (clean.isEmpty()) return
        returningFromOwnScreen = true
        // CATEGORY_BROWSABLE restricts the intent to apps that accept links opened from a browser.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clean))
                .addCategory(Intent.CATEGORY_BROWSABLE))
        }.onFailure {
            // The flag is reset because the user never left the app.
            returningFromOwnScreen = false
            message = "No browser was found."
        }
    }

    /** ACTION_DIAL, not VIEW: the number goes in the dialler to read back and call,
     *  and nothing is dialled without the user pressing call. */
    fun dial(phone: String) {
        returningFromOwnScreen = true
        runCatching {
            // Uri.encode escapes spaces and "+", so "+44 20" becomes "tel:%2B44%2020" and the
            // dialler decodes it back.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))))
        }.onFailure {
            returningFromOwnScreen = false
            message = "No phone app was found."
        }
    }

    fun copyToClipboard(label: String, value: String) {
        val cm = getSystemService(ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText(label, value))
        // Android 13 already toasts every clipboard write itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) message = "$label copied"
    }

    fun markReminderDone(reminder: Reminder) {
        // The reminder is marked done and its sheet closed before the scan is touched.
        Reminders.markDone(this, reminder.id)
        openReminder = null
        // Record the closing as a note on the scan.
        store.addNote(reminder.scanId,
            "Marked done: ${reminder.description} (due ${reminder.dateLabel()})")
        // Queue the scan for upload again.
        val scan = store.scan(reminder.scanId)
        // Falls back to the path saved on the reminder when the scan is gone from the store or has
        // no path, and skips the upload when neither exists.
        val localPath = scan?.path ?: reminder.scanPath
        if (localPath != null) {
            // Re-queues just this one file for upload.
            UploadQueue.add(this, listOf(UploadItem("", localPath, false, reminder.scanId,
                notes = true)))
        }
        store.log("Marked done: ${reminder.description}")
        // The web board hears of it.
        RemindersSync.syncSoon(this)
    }

    fun setReminderNotifications(on: Boolean) {
        store.setReminderNotifications(on)
        // Android 13 needs the runtime permission before notifications can be posted.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result callback is empty, so the setting stays on even if the user denies the
            // permission.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    fun dismissContact(scan: ScanRecord) {
        store.updateScan(scan.id) { it.copy(contactHandled = true) }
    }
    fun disconnect() {
        showSettings = false
        store.clearAccount()
    }

    fun signOutOrDisconnect() {
        // Signs out when store.usingStayPuller() is true, and otherwise clears the saved account
        // through disconnect().
        if (store.usingStayPuller()) {
            signOut()
        } else {
            disconnect()
        }
    }

    fun openTokenPage() {
        returningFromOwnScreen = true
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse(TOKEN_URL)))
    }

    /** Android 11+ needs all-files access; older versions ask for plain read permission. */
    fun addFolderClicked() {
        // On Android 11 and later only hasStorageAccess counts, while older versions also need the
        // runtime read permission.
        if (FolderWatch.hasStorageAccess() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || hasLegacyRead())) {
            showFolderBrowser = true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showStorageExplainer = true
        } else {
            legacyStoragePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /** The phone's shared storage, the top of the folder browser. */
    fun storageRoot(): File = Environment.getExternalStorageDirectory()

    /** A folder's path below [storageRoot], for the log. */
    fun relativeToRoot(dir: File): String = dir.relativeTo(storageRoot()).path

    private fun hasLegacyRead(): Boolean =
        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** Try the per-app settings page first, then the general all-files access list. */
    fun openAllFilesAccessSettings() {
        showStorageExplainer = false
        returningFromOwnScreen = true
        // This is the per-app all-files access settings page, opened with the package URI.
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:$packageName"))
        runCatching {
            startActivity(intent)
        }.onFailure {
            // The fallback list is tried only when the per-app page fails to start.
            startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
        }
    }

    fun addFolder(dir: File) {
        showFolderBrowser = false
        val current = store.folders()
        // Folders are matched by path, so adding the same directory twice only shows a message.
        if (current.any { it.path == dir.path }) {
            message = "${dir.name} is already being watched."
            return
        }
        // The storage root is named "Phone", with destination "Android/Phone", and a "Downloads"
        // folder gets "Android/Downloads".
        val name = if (dir == storageRoot()) "Phone" else dir.name
        val folder = WatchedFolder(dir.path, name, "Android/$name")
        store.saveFolders(current + folder)
        store.log("Watching ${relativeToRoot(dir)}")
        message = "Watching ${dir.name}. Existing files will be copied too."
        // Runs after the save, so the check sees the new folder.
        Work.checkNow(this, true)
        Work.armTrigger(this, false)
    }

    /** Trims spaces and slashes from the destination and collapses repeated slashes. */
    fun updateDestination(folder: WatchedFolder, dest: String) {
        // For example, " /Bills//Home/ " becomes "Bills/Home".
        val clean = dest.trim().trim('/').replace(Regex("/+"), "/")
        store.saveFolders(store.folders().map {
            if (it.path == folder.path) it.copy(dest = clean) else it
        })
    }

    fun removeFolder(folder: WatchedFolder) {
        // The saved list is updated before FolderWatch.forget, and the trigger is re-armed for the
        // folders that remain.
        store.saveFolders(store.folders().filter { it.path != folder.path })
        FolderWatch.forget(this, folder)
        Work.armTrigger(this, false)
        store.log("Stopped watching ${folder.name}")
    }

    fun setWifiOnly(on: Boolean) {
        store.setWifiOnly(on)
        // Uploads restart only when the queue holds items.
        if (UploadQueue.size(this) > 0) {
            Work.startUploads(this, true)
        }
    }
}
