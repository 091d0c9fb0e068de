/*
 * Picks which screen fills the scaffold body from the connection state, any open overlay and the
 * selected screen. It passes the chosen screen the activity and a padding modifier.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ScaffoldBodyContent(
    private val connected: Boolean,
    private val viewing: MainActivity.Viewer?,
    private val scribbling: Boolean,
    private val paying: MainActivity.PayTarget?,
    private val current: Screen,
    private val activity: MainActivity,
) {
    @Composable
    fun Content(padding: PaddingValues) {
        // Only the top and bottom of the scaffold padding are kept, so body screens ignore
        // horizontal insets. For example, a top of 64 and a bottom of 80 give a modifier with just
        // those two values.
        val bodyModifier = Modifier.padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding())
        // The order of branches sets priority: no connection beats an open PDF viewer, which beats
        // scribbling, which beats paying. The current screen decides only when none of these
        // apply.
        when {
            // Only the connect screen gets the full padding, including start and end.
            !connected -> ConnectScreen(activity, Modifier.padding(padding))
            viewing != null -> PdfViewer(viewing, bodyModifier)
            scribbling -> ScribbleScreen(activity, bodyModifier)
            paying != null -> PayScreen(activity, paying, bodyModifier)
            else -> when (current) {
                Screen.Home -> MainScreen(activity, bodyModifier)
                Screen.Files -> FilesScreen(activity, bodyModifier)
                Screen.Ask -> AskScreen(activity, bodyModifier)
                Screen.Reminders -> RemindersScreen(activity, bodyModifier)
                Screen.Shared -> SharedScreen(activity, bodyModifier)
                Screen.Collections -> CollectionsScreen(activity, bodyModifier)
                Screen.AllScans -> AllScansScreen(activity, bodyModifier)
                Screen.Tidbits -> TidbitsScreen(activity, bodyModifier)
                Screen.Settings -> SettingsScreen(activity, bodyModifier)
                Screen.Account -> AccountScreen(activity, bodyModifier)
            }
        }
    }
}
