/*
 * Shows a "Web" text button that opens the collections path through the activity; remember keeps
 * the click lambda stable across recompositions.
 */
package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CollectionsWebButton(
    private val activity: MainActivity,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember(activity) { { activity.openWebPath("/collections") } },
            content = { Text("Web") },
        )
    }
}
