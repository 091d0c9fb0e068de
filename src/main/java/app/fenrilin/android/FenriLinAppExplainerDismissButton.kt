package app.fenrilin.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Dismiss button that hides the storage explainer by clearing its flag.
 */
internal class FenriLinAppExplainerDismissButton(
  private val activity: MainActivity,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    TextButton(
      onClick = { activity.showStorageExplainer = false },
      content = UiComposableSingletons.notNowLabel,
    )
  }
}
