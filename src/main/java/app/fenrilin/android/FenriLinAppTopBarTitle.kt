/*
 * Draws the top bar's one-line title, cut with an ellipsis when too long, in the navigation
 * button's order: the viewer's own title, then ask, pay and settings, else the home title.
 */
package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class FenriLinAppTopBarTitle(
  private val viewing: MainActivity.Viewer?,
  private val asking: Boolean,
  private val paying: MainActivity.PayTarget?,
  private val inSettings: Boolean,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Text(
      text =
        when {
          viewing != null -> viewing.title
          asking -> "Ask Storage Pod"
          paying != null -> "Pay"
          inSettings -> "Settings"
          else -> "Storage Pod"
        },
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}
