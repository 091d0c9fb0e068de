package app.fenrilin.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Action button that sends the user to the all-files access settings screen.
 */
internal class FenriLinAppAllFilesAccessButton(
  private val activity: MainActivity,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    TextButton(
      onClick = activity::openAllFilesAccessSettings,
      content = UiComposableSingletons.openSettingsLabel,
    )
  }
}
