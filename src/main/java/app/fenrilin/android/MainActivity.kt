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

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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

  /**
   * Two kinds of share request: files arriving from other apps, or paths already in the pod; a
   * null sharePrompt means no prompt is open.
   */
  interface SharePrompt {
    class FromApps(val files: List<Sharing.Incoming>) : SharePrompt

    class InPod(
      val paths: List<String>,
      val names: List<String>,
    ) : SharePrompt
  }

  private var drawingId: String? = null
  private var returningFromOwnScreen = false
  private var scanInFlight = false
  private var scribbleSave: (() -> Unit)? = null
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
      val b = withContext(Dispatchers.IO) { fetchBell(server, token) } ?: return@launch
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
  var tidbitEditing: Tidbit? by mutableStateOf(null)

  var tidbitWriting by mutableStateOf(false)

  var tidbitAddMenu by mutableStateOf(false)

  var scribbling by mutableStateOf(false)

  var drawingDoc: String? by mutableStateOf(null)
  var drawingTitle by mutableStateOf("")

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
      lifecycleScope.launch { saveTidbitFile(server, token, file, uri) }
    }
  }

  var shareBusy by mutableStateOf(false)
  var shareError: String? by mutableStateOf(null)
  var ask by mutableStateOf(AskState())
  var previewScan: Uri? by mutableStateOf(null)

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
  private val notificationPermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) {}

  var signIn: SignIn by mutableStateOf<SignIn>(SignIn.Idle)
  var shares: StayPuller.Shares? by mutableStateOf(null)
  var sharesProblem: String? by mutableStateOf(null)
  var sharesLoading by mutableStateOf(false)

  var plan by mutableStateOf("free")

  var recentFiles by mutableStateOf(Loaded<StayPuller.Listing>())
  var filesDir by mutableStateOf("")
  var filesSort by mutableStateOf("name")
  var files by mutableStateOf(Loaded<StayPuller.Listing>())
  var allScans by mutableStateOf(Loaded<StayPuller.Listing>())
  var collections by mutableStateOf(Loaded<List<StayPuller.Collection>>())
  var openCollection: String? by mutableStateOf(null)
  var collection by mutableStateOf(Loaded<StayPuller.Listing>())

  var openingPath: String? by mutableStateOf(null)

  var checkingForUpdate by mutableStateOf(false)

  var driveCandidates: List<StayPuller.ConnectableDrive>? by mutableStateOf(null)

}
