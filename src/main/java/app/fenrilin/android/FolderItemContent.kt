/*
 * Renders one row of the watched-folder list from its index as a ListItem. The headline and
 * supporting text come from the folder, and two icon buttons sit at the trailing end. Those
 * buttons only write the row's folder into the editing or removing state supplied by the caller.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class FolderItemContent(
  private val items: List<WatchedFolder>,
  private val activity: MainActivity,
  private val editing: MutableState<WatchedFolder?>,
  private val removing: MutableState<WatchedFolder?>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // The folder is read again on every composition, so items and the index the lazy list supplies
    // must agree.
    val folder: WatchedFolder = items[index]
    ListItem(
      headlineContent = @Composable() {
        SettingsFolderHeadline(
          activity = activity,
          folder = folder,
        )
      },
      supportingContent = @Composable() {
        SettingsFolderSupporting(folder = folder)
      },
      leadingContent = UiComposableSingletons.folderIcon,
      trailingContent = @Composable() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          IconButton(
            onClick = remember(folder) {
              {
                editing.value = folder
              }
            },
            content = UiComposableSingletons.changeDestinationIcon,
          )

          IconButton(
            onClick = remember(folder) {
              {
                removing.value = folder
              }
            },
            content = UiComposableSingletons.stopWatchingIcon,
          )
        }
      },
    )
  }
}
