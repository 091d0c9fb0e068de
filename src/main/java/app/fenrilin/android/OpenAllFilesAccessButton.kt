/*
 * A composable text button that calls the activity's openAllFilesAccessSettings when tapped,
 * drawing UiComposableSingletons.openSettingsLabel as its content.
 */
package app.fenrilin.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class OpenAllFilesAccessButton(private val activity: MainActivity) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    TextButton(onClick = activity::openAllFilesAccessSettings, content = UiComposableSingletons.openSettingsLabel)
  }
}
