/*
 * Renders a lazy-list item holding a single text button, which passes each tap straight to the
 * activity's addFolderClicked method.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsAddFolderItem(private val activity: MainActivity) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Padding is applied only horizontally, 8 dp on each side; vertical spacing is left to
    // TextButton's defaults.
    TextButton(
      onClick = activity::addFolderClicked,
      modifier = Modifier.padding(horizontal = 8.dp),
      content = UiComposableSingletons.addFolderLabel,
    )
  }
}
