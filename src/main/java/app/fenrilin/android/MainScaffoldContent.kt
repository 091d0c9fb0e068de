/*
 * Builds the main Material3 scaffold and hands each slot its own content class: top bar, snackbar
 * host, add-tidbit button and body. Nothing is stored here. The constructor values pass straight
 * through, so each slot sees the same snapshot of state.
 */
package app.fenrilin.android

import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class MainScaffoldContent(
    private val connected: Boolean,
    private val viewing: MainActivity.Viewer?,
    private val scribbling: Boolean,
    private val paying: MainActivity.PayTarget?,
    private val current: Screen,
    private val activity: MainActivity,
    private val collectionOpen: Boolean,
    private val mainLevel: Boolean,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val back: () -> Unit,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun Content() {
        // The body lambda gets the padding that the scaffold works out from its other slots. It
        // forwards that padding so the screens sit clear of the bars.
        Scaffold(
            topBar = { TopBarContent(connected, viewing, scribbling, paying, current, activity, collectionOpen, mainLevel, scope, drawerState, back).Content() },
            snackbarHost = { SnackbarHostContent(snackbar).Content() },
            floatingActionButton = { AddTidbitFabContent(connected, mainLevel, current, activity).Content() },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding -> ScaffoldBodyContent(connected, viewing, scribbling, paying, current, activity).Content(padding) }
    }
}
