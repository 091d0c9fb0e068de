/*
 * Wraps SettingsFolderHeadline for one folder as a composable function value that a row can call.
 */
package app.fenrilin.android

import androidx.compose.runtime.Composable

// Headline of a watched-folder row.
internal class SettingsFolderRowHeadline(
    private val activity: MainActivity,
    private val folder: WatchedFolder,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SettingsFolderHeadline(activity = activity, folder = folder)
    }
}
