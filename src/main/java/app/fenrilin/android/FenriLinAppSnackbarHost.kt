package app.fenrilin.android

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * Snackbar slot for the scaffold; messages are shown through the given host state.
 */
internal class FenriLinAppSnackbarHost(private val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbar)
    }
}
