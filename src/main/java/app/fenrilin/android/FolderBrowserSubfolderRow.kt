/*
 * Draws one subfolder row of a lazy list over items: the folder's name, a trailing right arrow
 * with no content description, and the row colors passed in. A click writes that folder into the
 * shared dir state, so whatever reads dir recomposes on the new folder.
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File

class FolderBrowserSubfolderRow(
    private val items: List<File>,
    private val clearRow: ListItemColors,
    private val dir: MutableState<File>,
) {
    /** One row of the lazy list; the index comes from the list and must lie within items. */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException for an index past items, so items must be the list the
        // lazy list was sized from.
        val file = items[index]
        ListItem(
            headlineContent = { FolderBrowserSubfolderHeadline(file)() },
            trailingContent = {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null
                )
            },
            colors = clearRow,
            modifier =
                Modifier.clickable(onClick = FolderBrowserSubfolderClick(file, dir)),
        )
    }
}
