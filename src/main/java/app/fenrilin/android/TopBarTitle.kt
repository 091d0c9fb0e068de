/*
 * Picks the top app bar's one-line title by precedence. An open viewer wins first, then scribble
 * mode, then paying, and only after that the current Screen. Files and Collections derive their
 * titles from activity state, and the other screens use fixed names.
 */
package app.fenrilin.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Title text of the top app bar: the viewer title, "Scribble", "Pay", the open
// folder's name, the open collection's name, or the section name.

@Composable
internal fun TopBarTitle(
    viewing: MainActivity.Viewer?,
    scribbling: Boolean,
    paying: MainActivity.PayTarget?,
    current: Screen,
    activity: MainActivity,
    collectionOpen: Boolean,
) {
    val title =
        when {
            viewing != null -> viewing.title
            scribbling -> "Scribble"
            paying != null -> "Pay"
            else -> when (current) {
                Screen.Home -> "Home"
                Screen.Ask -> "Search and ask"
                Screen.Tidbits -> "Tidbits"
                Screen.Reminders -> "Reminders"
                // An empty filesDir shows "Files". Otherwise only the last path segment is shown,
                // so "Photos/Trips" becomes "Trips", and a path with no slash is shown whole.
                Screen.Files -> if (activity.filesDir.isEmpty()) "Files" else activity.filesDir.substringAfterLast('/')
                // The loaded collection's name is used only when its id matches openCollection. A
                // value that is not yet loaded, or left over from another collection, shows
                // "Collection" instead.
                Screen.Collections -> if (collectionOpen) (activity.collection.value?.takeIf { it.id == activity.openCollection }?.name ?: "Collection") else "Collections"
                Screen.Shared -> "Shared"
                Screen.AllScans -> "All scans"
                Screen.Account -> "Account"
                Screen.Settings -> "Settings"
            }
        }
    // The title is one line only, and longer titles end in an ellipsis.
    Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
