package app.fenrilin.android

import androidx.compose.runtime.MutableState

// Remove button of a watched-folder row: asks to stop watching this folder.
internal class SettingsFolderRemoveClick(
    private val folder: WatchedFolder,
    private val removing: MutableState<WatchedFolder?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = folder
    }
}
