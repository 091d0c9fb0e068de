/*
 * Draws the top bar's navigation icon as a close button for the first open screen, checked as
 * viewer, ask, pay, then settings. The click clears only that screen's field on the activity.
 */
package app.fenrilin.android

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation button that closes whichever screen is currently open.
internal class FenriLinAppTopBarNavigation(
  private val viewing: MainActivity.Viewer?,
  private val activity: MainActivity,
  private val asking: Boolean,
  private val paying: MainActivity.PayTarget?,
  private val inSettings: Boolean,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // With no screen open, no branch matches and nothing is drawn. With a viewer and settings both
    // open, one tap clears only viewer, so settings' close button shows next.
    when {
      viewing != null -> {
        IconButton(
          onClick = { activity.viewer = null },
          content = UiComposableSingletons.closeViewerIcon,
        )
      }
      asking -> {
        IconButton(
          onClick = { activity.showAsk = false },
          content = UiComposableSingletons.closeAskIcon,
        )
      }
      paying != null -> {
        IconButton(
          onClick = { activity.payTarget = null },
          content = UiComposableSingletons.closePayIcon,
        )
      }
      inSettings -> {
        IconButton(
          onClick = { activity.showSettings = false },
          content = UiComposableSingletons.closeSettingsIcon,
        )
      }
    }
  }
}
