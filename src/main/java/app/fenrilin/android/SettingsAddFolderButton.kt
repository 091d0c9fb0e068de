/*
 * Draws the "+" button that calls MainActivity.addFolderClicked for a lazy list item. The method
 * reference is remembered per activity, so recomposition hands TextButton the same onClick each
 * time.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsAddFolderButton(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = remember(activity) { activity::addFolderClicked },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) { Text("+") }
    }
}
