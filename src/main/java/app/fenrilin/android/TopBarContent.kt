/*
 * Builds the app's Material 3 top app bar from a snapshot of UI state passed in by the host
 * activity. Content hands the title to TopBarTitle, picks the navigation icon from mainLevel, and
 * builds the actions row from whichever of viewing, scribbling and mainLevel apply. Taps never
 * change this class: they call the activity or set its flags, such as showPodStatus and showBell,
 * and the activity owns that state. The constructor values are fixed once passed, so the bar
 * follows them only when a new instance is composed. The bell count, sign-in email and scan record
 * are read from the activity during composition instead.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * App top bar. On top-level destinations the bar shows a hamburger that opens the navigation
 * drawer, plus the global controls; elsewhere it shows a back arrow and hides them.
 *
 * @property connected whether the app is connected; the bar is only shown then
 * @property viewing the PDF currently shown, or null
 * @property scribbling true while annotating a scan
 * @property paying the current pay target, or null
 * @property current the active [Screen]
 * @property activity the host [MainActivity]
 * @property collectionOpen true while the user is inside a collection
 * @property mainLevel true on top-level main-screen destinations (not deep-navigated)
 * @property scope coroutine scope for drawer open
 * @property drawerState the nav drawer state
 * @property back back-navigation action when off the main level
 */
class TopBarContent(
    val connected: Boolean,
    val viewing: MainActivity.Viewer?,
    val scribbling: Boolean,
    val paying: MainActivity.PayTarget?,
    val current: Screen,
    val activity: MainActivity,
    val collectionOpen: Boolean,
    val mainLevel: Boolean,
    val scope: CoroutineScope,
    val drawerState: DrawerState,
    val back: (() -> Unit)?,
) {
    /** Renders the top app bar while connected. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // Nothing is emitted before this return, so while disconnected the bar takes no space at
        // all.
        if (!connected) return

        // Flat bar: the background colour both at rest and when scrolled.
        val flatBar =
            TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                scrolledContainerColor = MaterialTheme.colorScheme.background,
            )

        // The same flatBar colours apply at rest and when scrolled, so content scrolling
        // underneath never tints the bar.
        TopAppBar(
            title = {
                TopBarTitle(
                    viewing = viewing,
                    scribbling = scribbling,
                    paying = paying,
                    current = current,
                    activity = activity,
                    collectionOpen = collectionOpen,
                )
            },
            navigationIcon = {
                if (mainLevel) {
                    // Top-level screens get the drawer hamburger. Off the main level the
                    // hamburger is replaced by the back arrow.
                    IconButton(onClick = {
                        scope.launch { openDrawer(drawerState) }
                    }) {
                        Icon(
                            painterResource(R.drawable.ic_d_menu),
                            contentDescription = "Navigation menu"
                        )
                    }
                } else {
                    // back may be null. The arrow is still shown off the main level, but a tap
                    // then does nothing.
                    IconButton(onClick = {
                        back?.invoke()
                    }) {
                        Icon(
                            painterResource(R.drawable.ic_d_back),
                            contentDescription = "Back"
                        )
                    }
                }
            },
            actions = {
                // Share / print while a PDF is being viewed.
                val vf = viewing?.file
                if (viewing != null && vf != null) {
                    // The record is looked up on every recomposition, not only when Share is
                    // tapped. It may be null, which the share handler falls back from.
                    val rec = activity.store.scan(viewing.scanId)
                    // The shared name is the last segment of the stored path. For example,
                    // "docs/tax/receipt.pdf" gives "receipt.pdf", and a path with no slash is used
                    // whole. viewing.fileName is used only when the record or its path is null.
                    IconButton(onClick = {
                        val leaf = rec?.path?.substringAfterLast('/')
                                ?: viewing.fileName
                        activity.sharePdf(vf, leaf, viewing.title)
                    }) {
                        Icon(
                            painterResource(R.drawable.ic_d_share_nodes),
                            contentDescription = "Share"
                        )
                    }
                    // vf is the same local, non-null file captured by the Share handler, so Share
                    // and Print always act on one file.
                    IconButton(onClick = {
                        activity.printPdf(vf, viewing.title)
                    }) {
                        Icon(
                            painterResource(R.drawable.ic_d_print),
                            contentDescription = "Print"
                        )
                    }
                }
                // Scribble save lives in the bar.
                if (scribbling) {
                    // scribbleSave is nullable. When it is unset, the Save button still shows but
                    // a tap does nothing.
                    TextButton(onClick = { activity.scribbleSave?.invoke() }) { Text("Save") }
                }
                // The global controls are shown only on the main level.
                if (mainLevel) {
                    // Pod status icon; opens the pod status sheet.
                    PodStatusIcon(activity, onClick = {
                        activity.showPodStatus = true
                    })
                    IconButton(onClick = { activity.goTo(Screen.Ask) }) {
                        Icon(
                            painterResource(R.drawable.ic_d_sparkle),
                            contentDescription = "Ask Keeper",
                        )
                    }
                    // Notifications bell with the unread-count badge.
                    IconButton(onClick = {
                        activity.refreshBell()
                        activity.showBell = true
                    }) {
                        // A missing bell counts as zero, which hides the badge. The click handler
                        // refreshes the bell before raising showBell.
                        val unread = activity.bell?.count ?: 0
                        BadgedBox(badge = {
                            if (unread > 0) Badge(containerColor = pod.spark) {
                                // The badge text is capped at two characters: 9 shows "9", and 12
                                // shows "9+". A count of zero or below shows no badge.
                                Text(if (unread > 9) "9+" else "$unread")
                            }
                        }) {
                            // The spoken description carries the exact count even when the badge
                            // is capped, so 12 unread reads "Notifications, 12".
                            Icon(
                                painterResource(R.drawable.ic_d_bell),
                                contentDescription = if (unread > 0) "Notifications, $unread" else "Notifications",
                            )
                        }
                    }
                    // Account avatar, carrying the sign-in email when there is one.
                    val signedIn = activity.store.email.takeIf { it.isNotEmpty() }
                    // An empty email is turned into null before reaching Avatar, so Avatar
                    // receives either a non-empty address or null, never an empty string.
                    Avatar(signedIn, onClick = { activity.goTo(Screen.Account) })
                    // 8dp gap so the rightmost icon isn't flush against the screen edge.
                    Spacer(Modifier.width(8.dp))
                }
            },
            colors = flatBar,
        )
    }
}
