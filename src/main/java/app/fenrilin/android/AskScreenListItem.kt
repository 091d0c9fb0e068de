/*
 * Draws one lazy list row for an IndexEntry. The headline is the entry's title, the supporting line
 * comes from textWithLinks, and a click runs an AskScreenItemClick for the entry. The click handler
 * is stored in the composition and rebuilt when the activity or item changes.
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

class AskScreenListItem(private val items: List<IndexEntry>, private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Click handler is remembered per activity and entry
        val onClick = remember(activity, item) { AskScreenItemClick(activity, item) }
        val modifier = Modifier.clickable(onClick = onClick)
        ListItem(
            headlineContent = {
                Text(item.title, fontFamily = FontFamily.Monospace)
            },
            supportingContent = {
                // Supporting text is rebuilt from the activity and entry each time this
                // lambda runs, with the same monospace font as the headline.
                Text(textWithLinks(activity, item), fontFamily = FontFamily.Monospace)
            },
            leadingContent = UiComposableSingletons.askSourceIcon,
            modifier = modifier,
        )
    }
}
