/*
 * Draws one row of a collection's file list by index. A file flagged missing gets a plain list
 * item with a fixed "Missing" label, a document icon, a transparent background and no tap handling
 * here. Any other file goes to FileRow with its title and a detail line built from its path and
 * size.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow

internal class CollectionScreenItemContent(
    private val items: List<StayPuller.CollectionFile>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        if (file.missing) {
            ListItem(
                headlineContent = {
                    Text(file.title.ifEmpty { file.name }, maxLines = 2, overflow = TextOverflow.Ellipsis)
                },
                supportingContent = { Text("Missing") },
                leadingContent = {
                    Icon(painterResource(R.drawable.ic_d_document), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        } else {
            val title = file.title.ifEmpty { file.name }
            // The parent folder is everything before the last slash: "docs/a.txt" gives "docs",
            // while "a.txt" gives "" and is dropped from the detail line, as is a null size text.
            val parent = file.path.substringBeforeLast('/', "")
            val detail = listOfNotNull(parent.ifEmpty { null }, sizeText(file.size)).joinToString(" · ")
            FileRow(activity, title, detail, file.path)
        }
    }
}
