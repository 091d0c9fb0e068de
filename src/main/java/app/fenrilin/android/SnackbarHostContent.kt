/*
 * Wraps the given SnackbarHostState in a Material3 SnackbarHost so the scaffold can show its
 * queued snackbars.
 */
package app.fenrilin.android

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackbarHostContent(private val snackbar: SnackbarHostState) {
    @Composable
    fun Content() {
        SnackbarHost(snackbar)
    }
}
