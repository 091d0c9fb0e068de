/*
 * Draws the sharing screen and the three dialogs that go with it. SharedScreen searches your own
 * Storage Pod files as you type, then lists files shared with you and files you share, grouped by
 * file. Each dialog appears only while its prompt field on MainActivity (sharePrompt,
 * tidbitPrompt, savePrompt) is non-null, and closing it sets that field back to null. ShareDialog
 * can hand off to SaveDialog or TidbitDialog by clearing its own prompt and setting the other one.
 * Busy flags and error strings live on MainActivity and are only read here; work such as
 * searching, sharing and saving is left to MainActivity methods.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.fenrilin.android.MainActivity.SavePrompt
import app.fenrilin.android.MainActivity.SharePrompt
import app.fenrilin.android.MainActivity.TidbitPrompt
import kotlinx.coroutines.delay

/**
 * Formats a byte count with 1024-based steps. Below 1024 it shows the exact value, so 512 gives
 * "512 B". Below 1048576 it divides whole numbers and drops the remainder, so 1536 gives "1 KB".
 * Larger values get one decimal, so 1572864 gives "1.5 MB". The decimal separator follows the
 * device's default locale. A negative count falls into the first branch.
 */
internal fun size(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    bytes < 1048576L -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / 1048576.0)
}

/**
 * Shows a sign-in card when StayPuller is not in use. Otherwise it shows the search card, a
 * loading or problem line, and the two share lists built from MainActivity.shares.
 */
@Composable
fun SharedScreen(a: MainActivity, modifier: Modifier) {
    // A null value means the shares have not loaded yet. The spinner below shows only while s is
    // still null, so a refresh keeps showing the lists you already have.
    val s = a.shares
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<StayPuller.PodFile>()) }
    var searchProblem by remember { mutableStateOf<String?>(null) }
    // Tells "a search ran and found nothing" apart from "nothing searched yet", so the
    // empty-result message does not show before the first answer arrives.
    var searched by remember { mutableStateOf(false) }
    // Keyed on the query, so each keystroke cancels the running block. The 300 ms delay therefore
    // acts as a debounce. Fewer than two trimmed characters clears all search state without
    // searching. For example, typing " a" clears everything, and "ab" searches once typing pauses.
    LaunchedEffect(query) {
        if (query.trim().length < 2) {
            results = emptyList()
            searchProblem = null
            searched = false
            return@LaunchedEffect
        }
        delay(300)
        // The trimmed text goes to searchPod. Its callback replaces the results and the problem,
        // and marks searched, unless the query has changed since: a late answer is dropped.
        val asked = query.trim()
        a.searchPod(asked) { found, problem ->
            if (asked != query.trim()) return@searchPod
            results = found
            searchProblem = problem
            searched = true
        }
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Shown whether or not the user is signed in.
        PageIntro("A shared file stays in its owner's Storage Pod; nothing is copied unless you save it.", bottomPadding = 4.dp)

        // Without StayPuller, the search card and both share lists are hidden entirely.
        if (!a.store.usingStayPuller()) {
            PodCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Sign in to share", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Sharing needs your StayPuller account. Open Account and sign in with it.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                    // Leaves this screen for Account by flipping two MainActivity flags together.
                    PodButton(onClick = { a.showShared = false; a.showAccount = true }, modifier = Modifier.fillMaxWidth()) { Text("Open account") }
                }
            }
        } else {
            PodCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Overline("Share a file")
                    OutlinedTextField(
                        value = query, onValueChange = { query = it }, singleLine = true,
                        label = { Text("Search your Storage Pod files by name") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // A search problem shows above the results list rather than replacing it.
                    searchProblem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    results.forEach { f ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "${f.path} · ${size(f.size)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Clears any earlier shareError before opening the dialog, so an old
                            // failure is not shown. InPod carries one-item lists, with the path
                            // and the name at matching positions.
                            TextButton(onClick = { a.shareError = null; a.sharePrompt = SharePrompt.InPod(listOf(f.path), listOf(f.name)) }) {
                                Text("Share…")
                            }
                        }
                    }
                    // Shows at most one hint. The "no file" line needs a finished search with no
                    // results and no problem. The Share-sheet hint shows only while the field is
                    // empty, so a one-character query shows neither.
                    if (searched && results.isEmpty() && searchProblem == null) {
                        Text("No file by that name in your Storage Pod.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    } else if (query.isEmpty()) {
                        Text(
                            "Or choose Share with StayPuller in the Share sheet of any app.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Loading and a problem message can show at the same time, since they are checked
            // separately.
            if (a.sharesLoading && s == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            a.sharesProblem?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (s != null) {
                Overline("Shared with me")
                // The section title still shows with an empty list, followed by this line.
                if (s.withMe.isEmpty()) {
                    Text("Nothing is shared with you right now.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                s.withMe.forEach { share ->
                    PodCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                IconTile(R.drawable.ic_d_file_drop)
                                Column(Modifier.weight(1f)) {
                                    Text(share.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                                    Text(
                                        "From ${share.owner} · ${size(share.size)}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // A blank note is left out. Otherwise the note is wrapped in curly
                            // quotes.
                            if (share.note.isNotEmpty()) {
                                Text("\u201c${share.note}\u201d", style = MaterialTheme.typography.bodySmall)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Two actions on the same share, each handed to its own
                                // MainActivity method.
                                PodButton(onClick = { a.downloadSharedFile(share) }, modifier = Modifier.weight(1f)) { Text("Download") }
                                PodOutlinedButton(onClick = { a.saveSharedFile(share) }, modifier = Modifier.weight(1f)) { Text("Save to Storage Pod") }
                            }
                        }
                    }
                }

                Overline("Shared by me")
                // A file shared with several people counts once.
                val fileCount = s.byMe.map { it.path }.toSet().size
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // On the "free" plan the count shows against a limit of 10. Any other plan
                    // value is treated as unlimited. The count comes from distinct paths, so one
                    // file shared with three people shows "1 of 10".
                    Text(
                        if (a.plan == "free") "$fileCount of 10 files shared on the free plan"
                        else "$fileCount files shared · unlimited on your plan",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    if (a.plan == "free") {
                        TextButton(onClick = a::openBilling) { Text("Paid plans →") }
                    }
                }
                if (s.byMe.isEmpty()) {
                    Text("You aren't sharing any files.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Gives one card per path. groupBy keeps the order in which paths first appear and
                // never makes an empty group, so first() always finds an entry. The file's name
                // and size come from that first entry.
                s.byMe.groupBy { it.path }.values.forEach { group ->
                    PodCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                IconTile(R.drawable.ic_d_link)
                                Column(Modifier.weight(1f)) {
                                    Text(group.first().name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                                    Text(size(group.first().size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            group.forEach { share ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(share.recipient, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                                        // "Opened" needs a lastOpened time. The download count is
                                        // added only when it is above zero, so 3 downloads give
                                        // "Opened, downloaded 3×". An unopened share never shows
                                        // downloads.
                                        val opened = when {
                                            share.lastOpened != null ->
                                                "Opened" +
                                                    if (share.downloads > 0) ", downloaded ${share.downloads}×" else ""
                                            else -> "Not opened yet"
                                        }
                                        Text(opened, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                    }
                                    // Stops one recipient's share. Other recipients of the same
                                    // file keep theirs.
                                    TextButton(onClick = { a.stopSharing(share) }) { Text("Stop") }
                                }
                            }
                        }
                    }
                }
                // The note about stopping shows only when there is something to stop.
                if (s.byMe.isNotEmpty()) {
                    Text(
                        "Stopping makes a file disappear from their Shared Pod at once. A copy they already downloaded or saved stays with them.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Offers to keep an incoming share as a Tidbit. */
@Composable
fun TidbitDialog(a: MainActivity) {
    // Renders nothing unless a Tidbit prompt is set.
    val prompt = a.tidbitPrompt ?: return
    // While a save is running, tapping outside does nothing and "Not now" is disabled, so the
    // prompt stays until addTidbit finishes.
    AlertDialog(
        onDismissRequest = { if (!a.tidbitBusy) a.tidbitPrompt = null },
        confirmButton = {
            PodButton(onClick = a::addTidbit, enabled = !a.tidbitBusy) { Text(if (a.tidbitBusy) "Saving…" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = { a.tidbitPrompt = null }, enabled = !a.tidbitBusy) {
                Text("Not now")
            }
        },
        title = { Text("Save as a Tidbit?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Elvis binds more loosely than "+". So a file's name shows as it is, and only
                // text is cut to 400 characters with "…" added. A 450-character text shows its
                // first 400 characters followed by "…".
                Text(prompt.file?.name ?: prompt.text.take(400) + if (prompt.text.length > 400) "…" else "",
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Tidbits are small things kept in your own Storage Pod. Share one with a QR code or link from the Tidbits page on pod-site.example.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
fun ShareDialog(a: MainActivity) {
    // Renders nothing unless a share prompt is set.
    val p = a.sharePrompt ?: return
    // Keyed on the prompt, so a new prompt starts with an empty email and note instead of reusing
    // the last ones.
    var to by remember(p) { mutableStateOf("") }
    var note by remember(p) { mutableStateOf("") }
    // Used as a value, this when must cover every SharePrompt kind. Both kinds end up as a plain
    // list of names for the title and summary.
    val names = when (p) {
        is SharePrompt.FromApps -> p.files.map { it.name }
        is SharePrompt.InPod -> p.names
    }
    // Outside taps and Cancel are ignored while shareBusy is set. Confirming passes the email and
    // note to confirmShare exactly as typed.
    AlertDialog(
        onDismissRequest = { if (!a.shareBusy) a.sharePrompt = null },
        title = {
            Text(
                if (names.size == 1) "Share \u201c${names[0]}\u201d" else "Share ${names.size} files",
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Lists up to four names. With six files it shows four lines plus "and 2 more".
                if (names.size > 1) {
                    Text(
                        names.take(4).joinToString("\n")
                            + if (names.size > 4) "\nand ${names.size - 4} more" else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Typing in the email field clears shareError, so the message from a failed
                // attempt disappears as soon as the address changes.
                OutlinedTextField(to, { to = it; a.shareError = null }, label = { Text("Their email") }, placeholder = { Text("name@mail.example") }, supportingText = { Text("They need a StayPuller account to open it.") }, singleLine = false, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
                // Input is cut to 500 characters, so pasting longer text keeps only the first 500.
                OutlinedTextField(note, { note = it.take(500) }, label = { Text("A short note (optional)") }, modifier = Modifier.fillMaxWidth())
                Text(
                    if (p is SharePrompt.FromApps) {
                        "The files are saved to your Storage Pod (Shared folder) and shared from there. They get an email with a link."
                    } else {
                        "The file stays where it is in your Storage Pod. They get an email with a link, and you can stop sharing any time."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                a.shareError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Replaces this dialog with SaveDialog for the same files, using the normal save
                // folder rather than the Conversate one. saveError is cleared first, so no old
                // message shows.
                if (p is SharePrompt.FromApps) {
                    TextButton(onClick = { a.sharePrompt = null; a.saveError = null; a.savePrompt = SavePrompt(p.files, false) }) { Text("Choose another folder") }
                }
                // Only offered when sharing exactly one file.
                if (p is SharePrompt.FromApps && p.files.size == 1) {
                    // Hands the single file to a Tidbit prompt with both text fields empty.
                    // TidbitDialog then shows the file's name.
                    TextButton(onClick = {
                        a.sharePrompt = null
                        a.tidbitPrompt = TidbitPrompt("", "", p.files[0])
                    }) { Text("Save as Tidbit instead…") }
                }
            }
        },
        confirmButton = {
            PodButton(onClick = { a.confirmShare(to, note) }, enabled = !a.shareBusy) { Text(if (a.shareBusy) "Sharing…" else "Share") }
        },
        dismissButton = { TextButton(onClick = { a.sharePrompt = null }, enabled = !a.shareBusy) { Text("Cancel") } },
    )
}

@Composable
fun SaveDialog(a: MainActivity) {
    // Renders nothing unless a save prompt is set.
    val p = a.savePrompt ?: return
    // Starts from the stored Conversate folder or the normal save folder, depending on the prompt.
    // Keyed on the prompt, so each new save starts from that default again.
    var folder by remember(p) {
        mutableStateOf(
            if (p.conversate) {
                a.store.conversateFolder
            } else {
                a.store.saveFolder
            }
        )
    }
    // Unlike the other dialogs this one has no busy state, so it can always be dismissed. Save
    // passes the folder text as typed to confirmSave.
    AlertDialog(
        onDismissRequest = { a.savePrompt = null },
        title = { Text(if (p.files.size == 1) "Save \u201c${p.files[0].name}\u201d" else "Save ${p.files.size} files") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (p.files.size > 1) {
                    // Same four-name limit as the share dialog, using each file's name.
                    Text(p.files.take(4).joinToString("\n") { f -> f.name } + if (p.files.size > 4) "\nand ${p.files.size - 4} more" else "", style = MaterialTheme.typography.bodySmall)
                }
                if (p.conversate) {
                    Text("This looks like an Even Realities Conversate export.", style = MaterialTheme.typography.bodySmall)
                }
                // Editing the folder clears saveError, so an earlier rejection stops showing once
                // the text changes.
                OutlinedTextField(
                    folder, { folder = it; a.saveError = null },
                    label = { Text("Folder and subfolders") },
                    placeholder = { Text(if (p.conversate) "conversate" else "uploads") },
                    supportingText = { Text(if (p.conversate) "Saved under your left-lens folder." else "Created for you in the folder you choose.") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error line sits below the folder field and comes from
                // MainActivity.saveError.
                a.saveError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { PodButton(onClick = { a.confirmSave(folder) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = { a.savePrompt = null }) { Text("Cancel") } },
    )
}
