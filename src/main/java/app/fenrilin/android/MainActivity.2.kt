/*
 * Keeps the screen's state for a list of saved items and a drawing editor in Compose state slots,
 * and runs every server call for them off the main thread. Each action takes the server and token
 * pair from account(), launches on lifecycleScope, does network or file work on Dispatchers.IO,
 * then writes results back into message and the state fields. Writes go through tidbitCall or
 * addTidbitCall, which report success or the error and then call refreshTidbits so the list
 * reflects the change. Drawing edits are driven by scribbleId, scribbling and drawingDoc:
 * newDrawing or openDrawing set them, and saveDrawing reads and clears them.
 */
package app.fenrilin.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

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
    private val tidbitShareErrorState = mutableStateOf<String?>(null)

    fun setTidbitShareError(s: String?) {
        tidbitShareErrorState.value = s
    }
    private val scribblingState = mutableStateOf(false)
    private val drawingDocState = mutableStateOf<DrawingDoc?>(null)
    private val drawingTitleState = mutableStateOf("")
    private lateinit var tidbitPicker: ActivityResultLauncher<String>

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
            // A null result is dropped, so done is never called and nothing is reported.
            full?.let(done)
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
            val err = withContext(Dispatchers.IO) { uploadTidbit(server, token, text, title, file) }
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
            val r = withContext(Dispatchers.IO) { TidbitsApi.loadDrawing(server, token, t) }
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
            val r = withContext(Dispatchers.IO) { TidbitsApi.saveDrawing(id, server, token, title, doc) }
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
            val bytes = withContext(Dispatchers.IO) { Sharing.readBytes(this@MainActivity, f) }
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

}
