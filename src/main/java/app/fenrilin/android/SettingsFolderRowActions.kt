/*
 * Draws the edit and remove icon buttons for one folder. Neither acts directly: each puts the
 * folder into its MutableState, editing or removing, and whatever reads that state opens the
 * matching dialog.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Edit and remove buttons shown beside a watched folder.
internal class SettingsFolderRowActions(
    private val folder: WatchedFolder,
    private val editing: MutableState<WatchedFolder?>,
    private val removing: MutableState<WatchedFolder?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row {
            // remember(folder) keeps the same click object while the row shows the same folder.
            IconButton(onClick = remember(folder) { SettingsFolderEditClick(folder, editing) }) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
            IconButton(onClick = remember(folder) { SettingsFolderRemoveClick(folder, removing) }) { Icon(Icons.Default.Delete, contentDescription = "Remove") }
        }
    }
}
