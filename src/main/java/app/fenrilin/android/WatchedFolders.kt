/*
 * The watched-folder section of Settings: one row per folder (FolderItemContent), "Add folder"
 * (SettingsAddFolderItem), and the two dialogs the rows' Edit and Remove buttons open.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.io.File

/** A watched folder's name: where it sits on the phone. */
@Composable
internal fun SettingsFolderHeadline(activity: MainActivity, folder: WatchedFolder) {
    Text(runCatching { activity.relativeToRoot(File(folder.path)) }.getOrDefault("").ifEmpty { folder.name })
}

/** Where a watched folder's files go in the Storage Pod. */
@Composable
internal fun SettingsFolderSupporting(folder: WatchedFolder) {
    Text("Uploads to ${folder.dest.ifEmpty { "the top of your Storage Pod" }}")
}

/**
 * The watched folders as lazy-list items: a row per folder, then "Add folder". The rows' buttons
 * set [editing] / [removing]; [FolderDialogs] shows the dialogs for them.
 */
internal fun LazyListScope.watchedFolderItems(
    activity: MainActivity,
    folders: List<WatchedFolder>,
    editing: MutableState<WatchedFolder?>,
    removing: MutableState<WatchedFolder?>,
) {
    items(
        folders.size,
        key = FolderItemsKey({ it.path }, folders),
        contentType = FolderItemsContentType(FolderItemsDefaultContentType, folders),
    ) { index -> with(FolderItemContent(folders, activity, editing, removing)) { invoke(index) } }
    item { SettingsAddFolderItem(activity)(this) }
}

/** The edit-destination and stop-watching dialogs of the folder rows. */
@Composable
internal fun FolderDialogs(
    activity: MainActivity,
    editing: MutableState<WatchedFolder?>,
    removing: MutableState<WatchedFolder?>,
) {
    editing.value?.let { folder ->
        var dest by remember(folder) { mutableStateOf(folder.dest) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("Upload ${folder.name} to") },
            text = {
                OutlinedTextField(
                    value = dest,
                    onValueChange = { dest = it },
                    singleLine = true,
                    label = { Text("Folder in your Storage Pod") },
                )
            },
            confirmButton = {
                TextButton(onClick = { activity.updateDestination(folder, dest); editing.value = null }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel") } },
        )
    }
    removing.value?.let { folder ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("Stop watching ${folder.name}?") },
            text = { Text("New files in it won't be uploaded. Files already in your Storage Pod stay there.") },
            confirmButton = {
                TextButton(onClick = { activity.removeFolder(folder); removing.value = null }) { Text("Stop watching") }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Cancel") } },
        )
    }
}
