package app.fenrilin.android

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Top app bar for the app scaffold; which actions appear depends on the same screen flags the body
 * uses to pick its screen.
 */
internal class FenriLinAppTopBar(
    private val viewing: MainActivity.Viewer?,
    private val asking: Boolean,
    private val paying: MainActivity.PayTarget?,
    private val inSettings: Boolean,
    private val activity: MainActivity,
    private val connected: Boolean,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Title and navigation icon get the same screen flags, so all three slots agree on which
        // screen is showing.
        TopAppBar(
            title = { FenriLinAppTopBarTitle(viewing, asking, paying, inSettings).invoke() },
            navigationIcon = { FenriLinAppTopBarNavigation(viewing, activity, asking, paying, inSettings).invoke() },
            actions = {
                val file = viewing?.file
                if (viewing != null && file != null) {
                    // Scan lookup may yield null; then the share name falls back to the viewer's
                    // own file name.
                    val scan = activity.store.scan(viewing.scanId)
                    // Share uses the last path segment of the stored scan path, so the shared file
                    // keeps the name it was stored under.
                    IconButton(
                        onClick = { activity.sharePdf(file, scan?.path?.substringAfterLast('/') ?: viewing.fileName, viewing.title) },
                    ) {
                        Shape(
                            builder = { moveTo(12f, 16f); verticalLineToRelative(-8f); lineTo(9f, 12f)
                                moveTo(9f, 12f); lineTo(12f, 8f); lineTo(15f, 12f)
                                moveTo(4f, 18f); lineTo(20f, 18f) },
                            contentDescription = "Share",
                        )
                    }
                    IconButton(
                        onClick = { activity.printPdf(file, viewing.title) },
                    ) {
                        Shape(
                            builder = {
                                moveTo(6f, 9f); verticalLineToRelative(-5f); horizontalLineToRelative(12f); verticalLineToRelative(5f)   // paper top
                                moveTo(6f, 18f); horizontalLineToRelative(-2f); verticalLineToRelative(-7f); horizontalLineToRelative(16f); verticalLineToRelative(7f); horizontalLineToRelative(-2f)  // printer body
                                moveTo(6f, 18f); horizontalLineToRelative(12f); verticalLineToRelative(3f); horizontalLineToRelative(-12f); verticalLineToRelative(-3f)      // output slot + paper bottom
                            },
                            contentDescription = "Print",
                        )
                    }
                }

                // Settings/Pay/Ask/PDF-viewer screens have no global actions.
                if (connected && !inSettings && paying == null && viewing == null && !asking) {
                    // Sync runs a check and then retries pending uploads; both start from this one
                    // tap.
                    IconButton(onClick = { Work.checkNow(activity, true); Work.retryUploadsNow(activity) }) {
                        Shape(
                            builder = { moveTo(23f, 4f); verticalLineToRelative(6f); horizontalLineToRelative(-6f); moveTo(1f, 20f); verticalLineToRelative(-6f); horizontalLineToRelative(6f); moveTo(3.51f, 9f); arcToRelative(9f, 9f, 0f, isMoreThanHalf = false, isPositiveArc = true, 14.85f, -3.36f); lineTo(23f, 10f); moveTo(1f, 14f); lineToRelative(4.64f, 4.36f); arcToRelative(9f, 9f, 0f, isMoreThanHalf = false, isPositiveArc = false, 14.85f, -3.36f) },
                            contentDescription = "Sync now",
                        )
                    }

                    // Menu open state is remembered across recompositions; it is only created
                    // while the global actions branch is composed.
                    val menuState = remember { mutableStateOf(false) }
                    IconButton(onClick = { menuState.value = true }) {
                        Shape(
                            builder = { moveTo(3f, 6f); horizontalLineToRelative(18f); moveTo(3f, 12f); horizontalLineToRelative(18f); moveTo(3f, 18f); horizontalLineToRelative(18f) },
                            contentDescription = "Menu",
                        )
                    }
                    // Dismissing by tapping outside or pressing back closes the menu; the menu
                    // items receive the state so they can close it too.
                    DropdownMenu(expanded = menuState.value, onDismissRequest = { menuState.value = false }) {
                        StoragePodAppSettingsMenuItem(activity, menuState).invoke(this)
                    }
                }
            },
        )
    }
}
