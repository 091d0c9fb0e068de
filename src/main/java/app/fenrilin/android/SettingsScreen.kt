/*
 * The Settings screen: Claude reading and the Claude key, scan names, reminder notifications, the
 * watched folders (WatchedFolders.kt), Wi-Fi only, the search index, the
 * update check and signing out. Every switch writes through a MainActivity method to the Store;
 * the rows read the Store again whenever MainActivity.version moves (the prefs listener bumps it).
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Lays the settings out as one LazyColumn of sections, with the folder dialogs composed after it;
 * the dialogs show according to editing and removing.
 */
@Composable
fun SettingsScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    val store = activity.store
    // Read here so the screen follows every change to the Store's prefs.
    val version = activity.version
    // The folder list is read from the Store again only when version changes; between changes the
    // last list is reused.
    val folders = remember(version) { store.folders() }
    // editing and removing hold the folder whose edit or remove dialog is open, or null when there
    // is none. The row buttons set them, and both are passed to FolderDialogs.
    val editing = remember { mutableStateOf<WatchedFolder?>(null) }
    val removing = remember { mutableStateOf<WatchedFolder?>(null) }
    LazyColumn(modifier.fillMaxSize()) {
        item { SectionHeader("Claude") }
        item {
            // Each lazy item reads version itself because its content recomposes on its own.
            // Without this read, the switch could keep showing an old Store value after a change.
            activity.version
            SwitchRow("Read scans with Claude", "Name each scan from its contents and pick out dates, contacts and payments.",
                store.claudeEnabled, activity::setClaudeEnabled)
        }
        item { ClaudeKeyRow(activity) }
        item {
            activity.version
            SwitchRow("Rename scans", "Give a scan you didn't name the title Claude finds for it.", store.renameScans, activity::setRenameScans)
        }

        item { SectionHeader("Reminders") }
        item {
            activity.version
            SwitchRow("Reminder notifications", "Notify me before dates found in my scans.",
                store.reminderNotifications, activity::setReminderNotifications)
        }

        item { SectionHeader("Watched folders") }
        // The explanation shows only while there are no watched folders; once there are some,
        // watchedFolderItems lists them instead.
        if (folders.isEmpty()) {
            item {
                Text("New files in a watched folder upload to your Storage Pod by themselves.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
        watchedFolderItems(activity, folders, editing, removing)
        item {
            activity.version
            // A new SettingsWifiOnlyItem is made on each recomposition and called with this item's
            // scope.
            SettingsWifiOnlyItem(store, activity)(this)
        }

        item { SectionHeader("Search") }
        item {
            activity.version
            // When prefs hold an indexStatus string, it is shown in place of the document count
            // from SearchIndex.
            ListItem(
                headlineContent = { Text("Search index") },
                supportingContent = {
                    Text(store.prefs.getString("indexStatus", null) ?: "${SearchIndex.count(activity)} documents indexed")
                },
                trailingContent = { TextButton(onClick = activity::rebuildIndex) { Text("Rebuild") } },
            )
        }

        item { SectionHeader("App") }
        item {
            activity.version
            // The error line appears only when updateProblem is non-null. Check for updates can't
            // be pressed while checkingForUpdate is true.
            ListItem(
                headlineContent = { Text("Version ${BuildConfig.VERSION_NAME}") },
                supportingContent = store.updateProblem?.let { problem -> { Text(problem, color = MaterialTheme.colorScheme.error) } },
                trailingContent = {
                    TextButton(onClick = activity::checkForUpdate, enabled = !activity.checkingForUpdate) { Text("Check for updates") }
                },
            )
        }
        item {
            TextButton(onClick = activity::signOutOrDisconnect, modifier = Modifier.padding(horizontal = 8.dp)) {
                // The label follows usingStayPuller: "Sign out" when it is true, otherwise
                // "Disconnect". Both call signOutOrDisconnect.
                Text(if (store.usingStayPuller()) "Sign out" else "Disconnect", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // The dialogs sit outside the LazyColumn and get the same editing and removing states that the
    // row buttons write.
    FolderDialogs(activity, editing, removing)
}

/** One setting with a switch; the switch shows [checked] and hands each change to [onChange]. */
@Composable
private fun SwitchRow(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The switch keeps no state of its own. It shows checked and moves only once the caller passes
    // in a new value.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
    )
}

/** The user's Claude API key: checked with Claude before it is kept; the console makes one. */
@Composable
private fun ClaudeKeyRow(activity: MainActivity) {
    // The typed key lives only in this row's remembered state, not in the Store, and it is cleared
    // after a successful connect.
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = key, onValueChange = { key = it; problem = null }, singleLine = true,
            label = { Text("Claude API key") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // problem holds the error from the last connect attempt and is cleared as soon as the key
        // is edited.
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Connect is disabled while a check runs or the key is blank, so this row starts one
            // connectClaude call at a time. The callback ends busy and stores the error; a null
            // error also clears the key and shows a message.
            PodButton(
                onClick = {
                    busy = true
                    activity.connectClaude(key) { error ->
                        busy = false
                        problem = error
                        if (error == null) { key = ""; activity.message = "Claude is connected." }
                    }
                },
                enabled = !busy && key.isNotBlank(),
            ) { Text(if (busy) "Checking…" else "Connect") }
            // A new click object for the console is built on each recomposition.
            TextButton(onClick = SettingsOpenClaudeConsoleClick(activity)) { Text("Get a key") }
        }
    }
}
