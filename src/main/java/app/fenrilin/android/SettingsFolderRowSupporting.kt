package app.fenrilin.android

import androidx.compose.runtime.Composable

// Supporting line of a watched-folder row: where its files go.
internal class SettingsFolderRowSupporting(
    private val folder: WatchedFolder,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SettingsFolderSupporting(folder = folder)
    }
}
