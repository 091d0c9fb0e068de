package app.fenrilin.android

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the Compose UI and holds its screen state; Tidbit, Ask and link actions run network calls
 * on the IO dispatcher through lifecycleScope, then write the results back into Compose state on
 * the main thread.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /** True while the activity is on screen. */
        @Volatile var visible = false
    }

    // Set when the activity is recreated or leaves for a screen it opened itself (a browser link).
    private var returningFromOwnScreen = false
    /**
     * Written to the Bundle in onSaveInstanceState and read back in onCreate under the same key.
     */
    private var scanInFlight: Boolean = false // saved across recreation

    // Sharing state, and the Tidbit the system file picker is currently saving.
    var shareBusy by mutableStateOf(false)
    var shareError by mutableStateOf<String?>(null)
    /**
     * Set by saveTidbitFile just before the picker opens, so the picker's result can be matched to
     * that Tidbit.
     */
    private var tidbitFileToSave: Tidbit? = null
    private val tidbitSaver: ActivityResultLauncher<String>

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
                    TidbitsApi.add(this@MainActivity, server, device, p).error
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

    // Ask: the question, the answer, and whether one is in flight.
    var ask by mutableStateOf(AskState())

    fun askQuestion(question: String) {
        val q = question.trim()
        if (q.isEmpty()) return
        val server = store.stayPullerServer
        val device = store.stayPullerToken()
        if (server != null && device != null) {
            // The busy state shows the trimmed question; the AskState that AskApi returns later
            // replaces it whole.
            ask = AskState(q, busy = true)
            lifecycleScope.launch {
                ask = withContext(Dispatchers.IO) { AskApi.ask(server, device, q) }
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

    private val prefsListener: SharedPreferences.OnSharedPreferenceChangeListener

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
            pendingScan = savedInstanceState.getString("pendingScan")?.let { Uri.parse(it) }
            scanInFlight = savedInstanceState.getBoolean("scanInFlight")
            // A stored name not found in Screen.entries, or a missing one, falls back to
            // Screen.Home.
            screen = savedInstanceState.getString("screen")?.let { name ->
                Screen.entries.firstOrNull { it.name == name } ?: Screen.Home
            } ?: Screen.Home
            filesDir = savedInstanceState.getString("filesDir") ?: ""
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
        outState.putString("pendingScan", pendingScan?.toString())
        outState.putBoolean("scanInFlight", scanInFlight)
        outState.putString("screen", screen.name)
        outState.putString("filesDir", filesDir)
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
}
