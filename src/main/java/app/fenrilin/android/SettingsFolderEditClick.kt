package app.fenrilin.android

import androidx.compose.runtime.MutableState

// Edit button of a watched-folder row: opens the destination dialog for this folder.
internal class SettingsFolderEditClick(
    private val folder: WatchedFolder,
    private val editing: MutableState<WatchedFolder?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = folder
    }
}
