/*
 * Builds the ListItem for the watched folder at index in items out of helper composables: the
 * folder's headline, its destination line, a shared folder icon and the edit and remove buttons.
 * Those buttons act on nothing directly; they only write the folder into editing or removing.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Row content for one watched folder in the settings list.
class SettingsFolderRow(
    private val items: List<WatchedFolder>,
    private val activity: MainActivity,
    private val editing: MutableState<WatchedFolder?>,
    private val removing: MutableState<WatchedFolder?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws IndexOutOfBoundsException, so the caller's item count must
    // match items.
    val folder = items[index]
    ListItem(
      headlineContent = { SettingsFolderRowHeadline(activity, folder)() },
      supportingContent = { SettingsFolderRowSupporting(folder)() },
      leadingContent = UiComposableSingletons.settingsFolderIcon,
      trailingContent = { SettingsFolderRowActions(folder, editing, removing)() },
    )
  }
}
