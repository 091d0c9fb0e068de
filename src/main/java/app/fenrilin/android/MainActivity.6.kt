/*
 * Holds the Compose-observable state behind the StayPuller screens and fills it from the network
 * without blocking the main thread. Most screens keep their data in a Loaded wrapper. The load
 * helper reads the credentials, marks the wrapper as loading, runs the fetch on Dispatchers.IO
 * inside lifecycleScope, and then writes back either the new value or the previous one with an
 * error message. Navigation should go through goTo, because it clears overlays and starts the
 * loader that matches the new screen.
 */
package app.fenrilin.android

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /** StayPuller shares, with the problem met loading them, if any. */
    var shares by mutableStateOf<StayPuller.Shares?>(null)
    var sharesProblem by mutableStateOf<String?>(null)
    var sharesLoading by mutableStateOf(false)

    var plan by mutableStateOf("")

    var recentFiles by mutableStateOf(Loaded<List<StayPuller.PodEntry>>())
    var filesDir by mutableStateOf("")
    var filesSort by mutableStateOf("")
    var files by mutableStateOf(Loaded<StayPuller.Listing>())
    var allScans by mutableStateOf(Loaded<StayPuller.Listing>())
    var collections by mutableStateOf(Loaded<List<StayPuller.Collection>>())
    var openCollection by mutableStateOf<String?>(null)
    var collection by mutableStateOf(Loaded<StayPuller.CollectionDetail>())
    var openingPath by mutableStateOf<String?>(null)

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
            set(Loaded(error = "Sign in to your StayPuller account to see the files in your Storage Pod."))
            return
        }
        set(current.copy(error = null, loading = true))
        lifecycleScope.launch {
            try {
                // Only IOException is caught. On failure the state snapshot taken before loading
                // comes back with the error message and loading set to false, so the old value
                // remains on screen.
                val result = withContext(Dispatchers.IO) { fetch(server, token) }
                set(Loaded(value = result))
            } catch (e: IOException) {
                set(current.copy(error = e.message, loading = false))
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
                // shares are never requested and keep their old value. The finally block clears
                // sharesLoading on both success and IOException.
                plan = withContext(Dispatchers.IO) { StayPuller.plan(server, token) }
                shares = withContext(Dispatchers.IO) { StayPuller.shares(server, token) }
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
}
