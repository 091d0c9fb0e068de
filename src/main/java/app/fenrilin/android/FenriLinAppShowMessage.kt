package app.fenrilin.android

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

// Shows the activity's pending message in the snackbar, then clears it.
internal class FenriLinAppShowMessage(
  private val activity: MainActivity,
  private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A null message shows nothing; the message is cleared only after showSnackbar returns, so
    // cancelling mid-display leaves it set.
    activity.message?.let { message: String ->
      snackbar.showSnackbar(message)
      activity.message = null
    }
  }
}
