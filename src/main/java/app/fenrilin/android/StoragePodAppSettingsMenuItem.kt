package app.fenrilin.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Overflow menu entry that opens settings.
 */
internal class StoragePodAppSettingsMenuItem(
  private val activity: MainActivity,
  private val menu: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    // Collapsing the menu first keeps it from staying open over settings; both writes land in one
    // recomposition.
    DropdownMenuItem(
      text = UiComposableSingletons.settingsText,
      onClick = {
        // Close the overflow menu before opening settings.
        menu.value = false
        activity.showSettings = true
      },
      leadingIcon = UiComposableSingletons.settingsIcon,
    )
  }
}
