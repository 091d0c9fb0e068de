package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File

class FolderBrowserUpRow(
    private val items: List<File>,
    private val clearRow: ListItemColors,
    private val dir: MutableState<File>,
    private val activity: MainActivity,
) {
    /** One row of the lazy list; the index comes from the list and must lie within items. */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must lie within items, otherwise this throws.
        val file = items[index]
        // Clicking the row opens that folder.
        ListItem(
            headlineContent = { FolderBrowserUpHeadline(activity, file)() },
            colors = clearRow,
            modifier =
                Modifier.clickable(onClick = FolderBrowserUpClick(file, dir)),
        )
    }
}
