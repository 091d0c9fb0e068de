/*
 * The folder browser: walks the phone's folders from storageRoot() and watches the one shown.
 * Shown while activity.showFolderBrowser; its rows are the FolderBrowser* classes.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Shows a dialog that browses the phone's folders: row clicks change the current folder, and the
 * confirm button passes that folder to addFolder.
 */
@Composable
fun FolderBrowser(activity: MainActivity) {
    val root = remember { activity.storageRoot() }
    // Starts at the root; the up and subfolder click handlers replace it, which recomposes the
    // dialog.
    val dir = remember { mutableStateOf(root) }
    val clearRow = ListItemDefaults.colors(containerColor = Color.Transparent)
    // Up to the parent while below the root; then the visible subfolders, by name.
    val up = if (dir.value == root) emptyList() else listOfNotNull(dir.value.parentFile)
    // Keyed on the current folder, so the disk is listed again only when the folder changes.
    val subdirs = remember(dir.value) {
        // An unreadable folder, where listFiles returns null, gives an empty list; dot-folders are
        // skipped, and the sort ignores case, so "b", "A" becomes "A", "b".
        dir.value.listFiles { f: File -> f.isDirectory && !f.name.startsWith(".") }
            ?.sortedBy { it.name.lowercase() } ?: emptyList()
    }
    // An empty relative path, as at the root, shows the title "Phone".
    AlertDialog(
        onDismissRequest = { activity.showFolderBrowser = false },
        title = { Text(activity.relativeToRoot(dir.value).ifEmpty { "Phone" }) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Holds zero or one row, since up has at most the parent.
                items(up.size) { i ->
                    FolderBrowserUpRow(up, clearRow, dir, activity)(this, i)
                }
                // Rows are keyed by folder path, and every row gets the same null content type.
                items(
                    subdirs.size,
                    key = FolderBrowserSubfoldersKey({ it.path }, subdirs),
                    contentType = FolderBrowserSubfoldersContentType(
                        FolderBrowserDefaultContentType, subdirs),
                ) { i ->
                    FolderBrowserSubfolderRow(subdirs, clearRow, dir)(this, i)
                }
            }
        },
        confirmButton = { TextButton(onClick = { activity.addFolder(dir.value) }) { Text("Watch this folder") } },
        dismissButton = { TextButton(onClick = { activity.showFolderBrowser = false }) { Text("Cancel") } },
    )
}
