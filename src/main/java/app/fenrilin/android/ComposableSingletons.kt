/*
 * Holds one shared composable lambda per field, so the UI can pass the same instance on every
 * recomposition instead of building a new one. Each field is typed with the composable slot it
 * fills: `@Composable () -> Unit` for plain content, or `@Composable RowScope.() -> Unit` for
 * button content. All fields are created together when the object is first touched. None is
 * reassigned afterwards, so callers may read them in any order.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas for the UI, each created once.
 */
object UiComposableSingletons {
    /**
     * Once created, this instance is kept by the object and never replaced. A composable that
     * takes it as a parameter therefore receives an identical value each time it recomposes, which
     * lets Compose treat that argument as unchanged and skip work that depends only on it.
     */
    internal val closeViewerIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val closeAskIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val closePayIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val closeSettingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val settingsText: @Composable () -> Unit = { Text("Settings") }
    internal val settingsIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_settings), contentDescription = null) }
    // The storage explainer's title and text, then its two buttons.
    internal val storageExplainerTitle: @Composable () -> Unit = { Text("Allow access to your files") }
    internal val storageExplainerText: @Composable () -> Unit = {
        Text("To copy new files from folders on this phone, Android has to let this app read all files. Turn on all-files access for it in the settings, then come back.")
    }
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = { Text("Open settings") }
    internal val notNowLabel: @Composable RowScope.() -> Unit = { Text("Not now") }
    // A watched folder's row: its icon, then the change-destination and stop-watching buttons.
    internal val settingsFolderIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_folder), contentDescription = null) }
    internal val folderIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_folder), contentDescription = null) }
    internal val changeDestinationIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_pencil), contentDescription = "Change destination") }
    internal val stopWatchingIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Stop watching") }
    internal val addFolderLabel: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_d_plus), contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add a folder")
    }
    // An Ask source's icon.
    internal val askSourceIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_document), contentDescription = null) }
}
