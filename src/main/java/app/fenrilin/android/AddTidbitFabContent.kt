/*
 * Shows an extended floating action button for adding a tidbit, but only when every condition
 * holds. Tapping it only sets the activity's tidbitAddMenu flag and does nothing else.
 */
package app.fenrilin.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

internal class AddTidbitFabContent(
    private val connected: Boolean,
    private val mainLevel: Boolean,
    private val current: Screen,
    private val activity: MainActivity,
) {
    @Composable
    fun Content() {
        // All four conditions must be true. If any one fails, nothing is emitted and the
        // scaffold's button slot stays empty.
        if (connected && mainLevel && current == Screen.Tidbits && activity.store.usingStayPuller()) {
            // The label sits on the whole button, and the icon passes a null description, so the
            // label is read once.
            val fabModifier = Modifier.semantics { contentDescription = "Add a tidbit" }
            ExtendedFloatingActionButton(
                onClick = { activity.tidbitAddMenu = true },
                icon = { Icon(Icons.Default.Lightbulb, contentDescription = null) },
                text = { Text("Add a tidbit") },
                modifier = fabModifier,
            )
        }
    }
}
