/*
 * A composable text button whose tap sets showStorageExplainer on the activity to false; nothing
 * here sets it true.
 */
package app.fenrilin.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class StorageExplainerDismissButton(private val activity: MainActivity) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    TextButton(onClick = { activity.showStorageExplainer = false }, content = UiComposableSingletons.notNowLabel)
  }
}
